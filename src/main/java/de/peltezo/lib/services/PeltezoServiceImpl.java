/*
 * Builds the invitation request from values kept in DataStorage and posts it as JSON to the fixed
 * invitation URL, returning the parsed JSON answer. send turns any status other than 200 into an
 * IOException, which MemberInvitationTask takes as a reason to store the request for a later
 * resend. The connection is closed on every path.
 */
package de.peltezo.lib.services;

import android.content.Context;

import de.peltezo.lib.Constants;
import de.peltezo.lib.utils.DataStorage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The exchange with the survey host: a JSON request is posted, a JSON answer read.
 */
public class PeltezoServiceImpl {
    /**
     * Plain HTTP endpoint under the library's host.
     */
    private static final String URL = "http://" + Constants.HOST + "/invitation";

    private final Context mContext;

    public PeltezoServiceImpl(Context ctx) {
        mContext = ctx;
    }

    /**
     * The request for an invitation, with the keys the host reads.
     */
    public String buildInvitationRequest() throws JSONException {
        JSONObject req = new JSONObject();
        // Read from storage on each call; after DataStorage.clearData the key is absent.
        req.put(Constants.APP_IDENTIFIER, DataStorage.getValue(mContext, Constants.APP_IDENTIFIER));
        req.put(Constants.LIB_VERSION, Constants.VERSION_NUMBER_STRING);
        req.put(Constants.MEASURE_TYPE, "sessionStart");
        String participant = DataStorage.getValue(mContext, Constants.PARTICIPANT_IDENTIFIER);
        // The participant key is left out until an earlier answer gave one.
        if (participant != null)
            req.put(Constants.PARTICIPANT_IDENTIFIER, participant);
        return req.toString();
    }

    /**
     * Runs on the calling thread and blocks until the whole answer is read, so it belongs in a
     * background task.
     */
    public JSONObject send(String request) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.close();
            // Non-200 answers become an IOException rather than an empty object, which lets the
            // caller tell a failed exchange from an unreadable answer.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("survey host answered " + conn.getResponseCode());
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves a JSON document intact because
            // line breaks in it are whitespace.
            while ((line = br.readLine()) != null)
                sb.append(line);
            br.close();
            return new JSONObject(sb.toString());
        } finally {
            // In finally so the connection is released also when writing, the status check or
            // parsing throws.
            conn.disconnect();
        }
    }
}
