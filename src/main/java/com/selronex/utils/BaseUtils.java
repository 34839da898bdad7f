/*
 * Fetches the Firebase instance ID token asynchronously and stores it in the "userIDS" preferences
 * under "udid". When a member ID is already stored, the callback posts the token with the member's
 * identifiers to the register_device.php endpoint. registerDevice builds the POST parameters and
 * returns true only when the response's status field equals "success". On success the callback
 * sets the first_time and registered_for_push flags.
 */
package com.selronex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selronex.android.PhotoFragment;
import com.selronex.android.ServerConnection;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.BasicResponseHandler;

public class BaseUtils {

    public static void generateAndSaveFirebaseToken(final Context context)
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On a failed task the exception is logged and nothing is stored or sent.
                        if (!task.isSuccessful()) {
                            Log.e("<><>", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        InstanceIdResult instanceResult = task.getResult();

                        if (instanceResult !=null) {
                            String token = instanceResult.getToken();

                            Log.e("<><><>", token);

                            SharedPreferences userDataSP = context.getSharedPreferences("userIDS", Context.MODE_PRIVATE);

                            SharedPreferences.Editor userDataEdit = userDataSP.edit();
                            userDataEdit.putString("udid", token);
                            // The token is saved before any registration attempt, so it stays
                            // stored even when no member is logged in or the request fails.
                            userDataEdit.apply();

                            String memberIdRx = userDataSP.getString("member_id", "");
                            String memberUniqID = userDataSP.getString("member_uniqID", "");
                            String e = userDataSP.getString("email", "");

                            // An empty member ID, the default when the key is absent, means no
                            // member is stored, so registration is skipped.
                            if (!memberIdRx.equals("")){
                                boolean regDeviceReqSuccess = registerDevice("register_device", token, memberIdRx, memberUniqID,e);
                                if (regDeviceReqSuccess) {
                                    // first_time is only ever set to true here; the same editor is
                                    // reused, so this second apply writes the two flags on top of
                                    // the token already saved.
                                    if (!userDataSP.getBoolean("first_time", false))
                                        userDataEdit.putBoolean("first_time", true);
                                    userDataEdit.putBoolean("registered_for_push", true);
                                    userDataEdit.apply();
                                }
                            }
                        }else {
                            Log.e("<><><>","Token NULL");
                        }
                    }
                });
    }


    public static boolean registerDevice(final String action, final String device_id,final String member_id_rx, final String uniq_id, final String email) {

        try {
            Map<String,String> argsMapString = new HashMap<>();
            String endPoint = PhotoFragment.ENDPOINT_APP+ "register_device.php";

            argsMapString.put("action", action);
            argsMapString.put("device_id", device_id);
            argsMapString.put(PhotoFragment.MEMBERIDRX, member_id_rx);
            argsMapString.put(PhotoFragment.MEMBERUQID, uniq_id);
            argsMapString.put("e",email);

            new BasicResponseHandler();

            // Any exception thrown by the request or while reading the status field is caught and
            // returns false.
            if (ServerConnection.sendPostRequest(endPoint,argsMapString).getString("status").equals("success"))
                return true;

        } catch (Exception e) {
            return false;
        }

        return false;
    }

}
