/*
 * Starts an automatic update check task for a non-null context, and only logs an error when the
 * context is null.
 */
package com.veldalin.update;

import android.content.Context;

import com.veldalin.tool.Log;

public class UpdateChecker {

    public static void checkForUpdateAuto(Context context){
        if(context!=null){
            new CheckUpdateTask(context, false).execute();
        }else{
            Log.e(Constants.TAG,"The arg context is null");
        }
    }
}
