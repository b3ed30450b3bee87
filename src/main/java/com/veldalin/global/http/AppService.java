/*
 * Constant holder of base address strings for the API and media hosts, each with a debug
 * counterpart.
 */
package com.veldalin.global.http;

public interface AppService {

    String BASE_URL =  "https://api.sample-app.example";

    String BASE_QN_URL = "http://media.sample-app.example";

    String BASE_QN_URL_DEBUG = "http://media-staging.sample-app.example";

    String BASE_URL_DEBUG =  "http://api-staging.sample-app.example";
}
