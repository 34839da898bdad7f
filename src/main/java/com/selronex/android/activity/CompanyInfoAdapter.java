/*
 * Renders company detail rows from string maps. Each row's type value (address, mobile, url,
 * email, working_hours or another) decides both its styling and what a tap does. A tap opens a
 * mail chooser, a browser, a call prompt, a map app or an opening-hours dialog. Calls and map
 * directions also post a statistic to the server from an AsyncTask. The opening-hours dialog
 * parses the row's working_hours JSON into new maps and shows them through a second
 * CompanyInfoAdapter, so its rows follow the same rules. Each row needs label, text and type keys,
 * and address rows also need map_url, lat and lng.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfoAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private HashMap<String, String> resultp = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> data;
    private Activity act;
    private View itemView;
    /**
     * Holds the most recent opening-hours dialog built by showWorkingHoursAlert.
     */
    private AlertDialog moreInfoDialog;

    public CompanyInfoAdapter(Context context,
                              ArrayList<HashMap<String, String>> arraylist, Activity activity) {
        this.context = context;
        data = arraylist;
        act = activity;

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        TextView title;
        TextView txtText;
        TextView txtMap;
        TextView operatingHoursHeader;
        ImageView mapImage;

        // The inflater is fetched and a new row view inflated on every call; convertView is never
        // reused.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.activity_company_info_item,
                parent, false);
        // Get the position
        resultp = data.get(position);

        // Locate the views in activity_company_info_item.xml
        title = (TextView) itemView.findViewById(R.id.title);
        txtText = (TextView) itemView.findViewById(R.id.text);
        txtMap = (TextView) itemView.findViewById(R.id.text2);
        mapImage = (ImageView) itemView.findViewById(R.id.location_map);
        operatingHoursHeader = (TextView) itemView.findViewById(R.id.open_now_tv);

        // Capture position and set results to the TextViews
        if (!resultp.get("label").equals("")) {
            // An empty label hides the title view entirely rather than leaving a blank line; the
            // text view below follows the same rule.
            title.setText(resultp.get("label"));
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        if (!resultp.get("text").equals("")) {
            txtText.setText(resultp.get("text"));
            txtText.setVisibility(View.VISIBLE);
        } else {
            txtText.setVisibility(View.GONE);
        }
        // isBold is optional; when the key is absent, the typefaces from the layout are left as
        // they are.
        if (resultp.containsKey("isBold")) {
            if (resultp.get("isBold").equals("true")) {
                title.setTypeface(null, Typeface.BOLD);
                txtText.setTypeface(null, Typeface.BOLD);
            } else {
                title.setTypeface(null, Typeface.NORMAL);
                txtText.setTypeface(null, Typeface.NORMAL);
            }
        }
        // The map image and its caption are switched only for address rows; other rows keep the
        // visibility the layout gives them.
        if (resultp.get("type").equals("address")) {
            if (!resultp.get("map_url").equals("")) {
                mapImage.setVisibility(View.VISIBLE);
                txtMap.setVisibility(View.VISIBLE);
                Glide.with(context).load(resultp.get("map_url")).into(mapImage);
            } else {
                txtMap.setVisibility(View.GONE);
                mapImage.setVisibility(View.GONE);
            }
        }
        if (resultp.get("type").equals("mobile")) {
            txtText.setTextColor(act.getResources().getColor(R.color.accent_blue_medium));
            // For Arabic the call icon goes on the left and otherwise on the right. On API 17 and
            // up the number's view is also forced to left-to-right layout.
            if (MainActivity.lang.equals("ar")) {
                txtText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call, 0, 0, 0);
            } else {
                txtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_call, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                txtText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } else if (resultp.get("type").equals("url")) {
            txtText.setTextColor(act.getResources().getColor(R.color.accent_blue_medium));
        } else {
            // Rows other than mobile and url get grey text and no icon; url rows get blue text and
            // keep the layout's drawables.
            txtText.setTextColor(act.getResources().getColor(R.color.grey_7));
            txtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (resultp.get("type").equals("working_hours")) {
            operatingHoursHeader.setVisibility(View.VISIBLE);
            // is_open_now picks the green open-now or red closed-now label; without the key the
            // header keeps the layout's text and background.
            if (resultp.containsKey("is_open_now")) {
                if (resultp.get("is_open_now").equals("true")) {
                    operatingHoursHeader.setText(R.string.open_now);
                    operatingHoursHeader.setBackgroundResource(R.drawable.label_green);
                } else {
                    operatingHoursHeader.setText(R.string.closed_now);
                    operatingHoursHeader.setBackgroundResource(R.drawable.label_red);
                }
            }
        } else {
            operatingHoursHeader.setVisibility(View.GONE);
        }
        // Listen for ListView Item Click
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the position
                final HashMap<String, String> resultp = data.get(position);
                if (resultp.get("type").equals("email")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", resultp.get("text"), null));
                    act.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } else if (resultp.get("type").equals("url")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String url = resultp.get("text");
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    i.setData(Uri.parse(url));
                    act.startActivity(i);
                } else if (resultp.get("type").equals("mobile")) {
                    // Mobile taps first ask for confirmation. Yes posts the call statistic in the
                    // background and starts ACTION_CALL at once, without waiting for the post;
                    // Cancel only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
                    builder.setMessage("Call " + resultp.get("text") + "?")
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(
                                                Void... arg0) {
                                            updateStatistic("call", resultp.get("comp_id"));
                                            return null;
                                        }
                                    }.execute();
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + resultp.get("text")));
                                    act.startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (resultp.get("type").equals("working_hours")) {
                    showWorkingHoursAlert(resultp);
                } else if (resultp.get("type").equals("address") && !resultp.get("lat").equals("")) {

                    // Address rows with an empty lat do nothing on tap. Otherwise lat and lng are
                    // parsed, and a zero in either one counts as no known location.
                    final double lat = Double.parseDouble(resultp.get("lat"));
                    final double lng = Double.parseDouble(resultp.get("lng"));
                    if (lat != 0 && lng != 0) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(
                                    Void... arg0) {
                                updateStatistic("direction", resultp.get("comp_id"));
                                return null;
                            }
                        }.execute();
                        // geo:0,0?q=lat,lng asks a map app to search for the coordinate, e.g.
                        // 24.7,46.6 becomes geo:0,0?q=24.7,46.6. If no app handles the intent, a
                        // toast asks the user to install one.
                        String uri = "geo:0,0?q=" + lat + "," + lng;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        try {
                            act.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(act, R.string.please_install_map_app, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(act, R.string.location_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return itemView;
    }

    /**
     * Builds rows from a JSON array and skips entries whose text is empty. Type-specific keys are
     * copied only for their type: lat, lng and map_url for address, and is_open_now, coName and
     * working_hours for working_hours. Each row's comp_id is set empty. Any JSON error, including
     * a missing key, prints the stack trace and no dialog is shown.
     */
    private void showWorkingHoursAlert(HashMap<String, String> resultp) {
        try {
            ArrayList<HashMap<String, String>> dataA = new ArrayList<HashMap<String, String>>();
            JSONArray jsonArray = new JSONArray(resultp.get("working_hours"));
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jo_b = jsonArray.getJSONObject(i);
                if (!jo_b.getString("text").equals("")) {
                    map.put("comp_id", "");
                    map.put("label", jo_b.getString("label"));
                    map.put("text", jo_b.getString("text"));
                    map.put("type", jo_b.getString("type"));
                    if (jo_b.has("isBold"))
                        map.put("isBold", jo_b.getString("isBold"));
                    if (jo_b.getString("type").equals("address")) {
                        map.put("lat", jo_b.getString("lat"));
                        map.put("lng", jo_b.getString("lng"));
                        map.put("map_url", jo_b.getString("map_url"));
                    }
                    if (jo_b.getString("type").equals("working_hours")) {
                        map.put("is_open_now", jo_b.getString("is_open_now"));
                        map.put("coName", jo_b.getString("coName"));
                        map.put("working_hours", jo_b.getString("working_hours"));
                    }
                    dataA.add(map);
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
            builder.setTitle(R.string.opening_hours);
            LayoutInflater inflater = act.getLayoutInflater();
            View convertView = inflater.inflate(R.layout.listview, null);
            builder.setView(convertView);
            moreInfoDialog = builder.create();
            // The dialog can be dismissed by a tap outside it.
            moreInfoDialog.setCanceledOnTouchOutside(true);
            ListView lv = (ListView) convertView.findViewById(R.id.simple_listview);
            // The nested adapter uses act as its context, so taps on its rows act like taps in the
            // main list.
            CompanyInfoAdapter adapterItem = new CompanyInfoAdapter(act, dataA, act);
            lv.setAdapter(adapterItem);
            adapterItem.notifyDataSetChanged();
            moreInfoDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a blocking HTTP POST on the calling thread, so both callers run it from doInBackground.
     * The form carries company id, member id, key, action update_view, the type (call or
     * direction), email and language. The response is printed and any exception is dropped without
     * a message.
     */
    private void updateStatistic(String type, String compId) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(PhotoFragment.ENDPOINT_APP
                    + "statistic_view_history.php");
            httpPost.addHeader("X-Auth-Secret", "YOUR_AUTH_SECRET");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("comp_id", compId));
            nameValuePairs.add(new BasicNameValuePair(PhotoFragment.MYMEMBERID,
                    MainActivity.member_id));
            nameValuePairs.add(new BasicNameValuePair("k", MainActivity.key));
            nameValuePairs.add(new BasicNameValuePair(PhotoFragment.ACTION, "update_view"));
            nameValuePairs.add(new BasicNameValuePair("type", type));
            nameValuePairs.add(new BasicNameValuePair("email", MainActivity.email));
            nameValuePairs.add(new BasicNameValuePair("lang", MainActivity.lang));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            final String response = httpClient.execute(httpPost, responseHandler);
            System.out.println(response);
        } catch (Exception e) {
        } finally {
            // Shuts the connection manager down in finally, so its connections are released on
            // success or failure.
            httpClient.getConnectionManager().shutdown();
        }

    }
}
