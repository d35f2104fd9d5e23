/*
 * Sends one queued code and the device id as URL-encoded query parameters in an HTTP GET. On a 200
 * reply it clears that slot of the caller's array and increments counts[1], so MainActivity sees
 * both changes directly. Any other reply, or an exception, leaves the slot filled for a later
 * retry; exceptions are printed.
 */
package org.valranor.mdlpscan;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendData implements Runnable {
    private final String[] codes;
    private final String idDNS;
    private final int[] counts;
    private final int index;

    public SendData(String idDNS, String[] codes, int index, int[] counts){
        this.codes = codes;
        this.idDNS = idDNS;
        this.index = index;
        this.counts = counts;
    }
    @Override
    public void run() {
        try {
            String tdLink = "http://www.scan-service.example/scan?app=mdlp&idDNS=" + URLEncoder.encode(idDNS, "UTF-8") + "&code=" + URLEncoder.encode(codes[index], "UTF-8");
            URL url = new URL(tdLink);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                codes[index] = null;
                counts[1]++;
            }
            connection.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
