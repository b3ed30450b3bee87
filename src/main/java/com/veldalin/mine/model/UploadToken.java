/*
 * Token returned by the upload_token endpoint; ignoreUnknown lets Jackson skip any extra fields in
 * the response instead of failing to read it.
 */
package com.veldalin.mine.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/*
七牛token
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadToken implements Serializable {
    private String qn_token;

    public String getQn_token() {
        return qn_token;
    }

    public void setQn_token(String qn_token) {
        this.qn_token = qn_token;
    }
}
