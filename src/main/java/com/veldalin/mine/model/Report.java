package com.veldalin.mine.model;

/**
 * One report reason of the report screen; isCheck marks the chosen one.
 */
public class Report {
    public String title;
    public boolean isCheck;

    public Report(String title) {
        this.title = title;
    }
}
