/*
 * Performs a blocking HTTP GET and returns the whole response body as one string, or null when any
 * step throws. The reader, the stream and the connection are closed in the finally block whatever
 * the outcome.
 */
package com.veldalin.update;

import com.veldalin.tool.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static String get(String url_address){
        HttpURLConnection connection = null;
        InputStream in = null;
        BufferedReader reader = null;
        String response = null;
        try{
            URL realUrl = new URL(url_address);
            //建立网络连接
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            in = connection.getInputStream();
            //BufferReader 从文本输入流读取文本，缓存各个字符，实现字符高效读取
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line ;
            // readLine strips line breaks and the loop adds none back, so a body of "a\nb" comes
            // back as "ab".
            while((line = reader.readLine()) != null){
                str.append(line);
            }
            response = str.toString();
        }catch (Exception ignored){
            // Any exception is only logged and leaves response null for the caller to check,
            // including a malformed URL or an error status that makes getInputStream throw.
            Log.e(Constants.TAG, "http post error");
        }finally {
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if(connection!=null){
                connection.disconnect();
            }
        }
        return response;
    }
}
