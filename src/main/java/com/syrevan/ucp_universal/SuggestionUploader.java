/*
 * Uploads user suggestions stored in the local database to a web endpoint in the background, with
 * one HTTP POST per suggestion. doInBackground checks for a Wi-Fi or mobile connection and reads
 * all pending rows through UnitDao into Suggestion objects. Rows whose attempt count is outside 0
 * to 3 are discarded; each remaining one is sent as JSON tagged with a SHA-1 message id of its
 * fields. A row is deleted when the server replies with result OK; on any other outcome its
 * attempt count is raised and the run stops. The result is 0 when every row was handled and 1
 * otherwise.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionUploader extends AsyncTask<Context, Void, Integer>
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Hashes the UTF-8 bytes of input with SHA-1 and returns 40 lowercase hex characters, or null
     * if SHA-1 is unavailable.
     */
    private String sha1Hex(String input)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
            md.update(bytes, 0, bytes.length);
            return toHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)      {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins all lines of the body without separators, which is enough for one JSON object.
     * HttpURLConnection throws IOException here for error status codes, so the caller then has no
     * response.
     */
    private String readResponse(HttpURLConnection con) throws IOException{
        BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder builder=new StringBuilder();
        String aux="";
        while((aux=reader.readLine())!=null)      {
            builder.append(aux);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Writes each byte as two hex digits, high nibble first; for example, byte -85 masks to 171,
     * giving 'a' from 171>>>4 = 10 and 'b' from 171 & 0x0F = 11.
     */
    private static String toHex(byte[] digest)
    {
        char[] hex=new char[digest.length*2];
        for(int i=0;i<digest.length;i++)
        {
            final int b=digest[i]&0xFF;
            hex[i*2]=HEX_DIGITS[b>>>4];
            hex[i*2+1]=HEX_DIGITS[b&0x0F];
        }
        return new String(hex);
    }

    /**
     * Copies every cursor row into a list and closes the cursor before any upload, so later
     * deletes and attempt updates do not touch an open cursor. Columns are looked up by name, and
     * a missing column throws.
     */
    private ArrayList<Suggestion> loadSuggestions(UnitDao unitDao) {
        Cursor cursor = unitDao.getSuggestions();
        ArrayList<Suggestion> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                result.add(new Suggestion(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("Attempt")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Abbreviation")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Value")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ValueToOrigin")),
                        cursor.getString(cursor.getColumnIndexOrThrow("CategoryID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("CategoryName")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Origin")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Locale")),
                        cursor.getString(cursor.getColumnIndexOrThrow("UserID"))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    private JSONObject buildJson(Suggestion s) throws JSONException {
        // The id comes from the field values concatenated without separators, so the same
        // suggestion always yields the same id; a null field enters as the text "null".
        String messageId = sha1Hex(
                s.name + s.abbreviation + s.value + s.valueToOrigin +
                        s.categoryId + s.categoryName + s.origin +
                        s.locale + s.userId
        );

        JSONObject payload = new JSONObject();
        payload.accumulate("name", s.name);
        payload.accumulate("abbreviation", s.abbreviation);
        payload.accumulate("value", s.value);
        payload.accumulate("valueToOrigin", s.valueToOrigin);
        payload.accumulate("categoryID", s.categoryId);
        payload.accumulate("categoryName", s.categoryName);
        payload.accumulate("origin", s.origin);
        payload.accumulate("locale", s.locale);
        payload.accumulate("ID", s.userId);
        payload.accumulate("messageID", messageId);
        return payload;
    }

    /**
     * Sends the JSON text as UTF-8 and closes the stream, completing the request body before the
     * response is read.
     */
    private void writeBody(HttpURLConnection con, JSONObject payload) throws IOException {
        OutputStream out = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        writer.write(payload.toString());
        writer.flush();
        writer.close();
        out.close();
    }

    @Override
    protected Integer doInBackground(Context... params) {
        // Only the first Context is used.
        Context context = params[0];

        // ---------- network check ----------
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        NetworkInfo wifiInfo;
        // If the connectivity service is unavailable, cm is null and the lookup throws, which is
        // treated like having no network.
        try {
            wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (NullPointerException ignored) {
            return 1;
        }
        if (wifiInfo != null) wifiConnected = wifiInfo.isConnected();
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) mobileConnected = mobileInfo.isConnected();
        if (!wifiConnected && !mobileConnected) {
            return 1;
        }

        // ---------- iterate pending suggestions ----------
        UnitDao unitDao = new UnitDao(context, 0);
        ArrayList<Suggestion> pending = loadSuggestions(unitDao);

        for (Suggestion s : pending) {
            // Rows tried more than three times, or with a negative count, are removed without
            // sending; for example, attempt 4 is deleted and attempt 3 is still sent.
            if (s.attempt > 3 || s.attempt < 0) {
                unitDao.deleteSuggestion(s.id);
                continue;
            }

            String response = null;
            int httpCode = 0;
            try {
                JSONObject payload = buildJson(s);

                HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("ucp.url.suggestions", "https://suggestions.example/newSuggestion3.php")).openConnection();
                con.setRequestMethod("POST");
                // Output must be enabled before writeBody asks for the output stream.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                writeBody(con, payload);
                con.connect();
                response = readResponse(con);
                httpCode = con.getResponseCode();
            } catch (JSONException | NullPointerException | IOException e) {
                e.printStackTrace();
            }

            // Success needs both status 200 and a JSON body whose result field is exactly "OK".
            if (response != null && httpCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject resp = new JSONObject(response);
                    if (resp.getString("result").equals("OK")) {
                        Log.e("JsonDispatcher",
                                "Suggestion added successfully > " + resp.getString("result"));
                        unitDao.deleteSuggestion(s.id);
                    } else {
                        Log.e("JsonDispatcher",
                                " Suggestion adding failed > " + resp.getString("result"));
                        unitDao.incrementSuggestionAttempt(s.id);
                        // The first failure ends the run, so later rows wait for the next
                        // execution.
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unitDao.incrementSuggestionAttempt(s.id);
                    Log.e("JSON Data", "JSON data error!");
                    return 1;
                }
            } else {
                unitDao.incrementSuggestionAttempt(s.id);
                Log.e("JSON Data", "JSON data error!");
                return 1;
            }
        }

        // Reached only when every row was either deleted as stale or accepted by the server.
        return 0;
    }
}
