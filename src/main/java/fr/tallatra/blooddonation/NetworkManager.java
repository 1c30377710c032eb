/*
 * Fetches blood donation sites inside a map bounding box on a background thread, turns the
 * server's JSON into BloodSite objects and hands the list to a NetworkListener. One shared
 * instance holds the listener, the context and a list of request ids. Each request takes the next
 * id from a shared counter, and only the newest request delivers its results; older ones give up
 * while reading or just before the callback. Connectivity is checked before the thread starts and
 * again before the stream is opened.
 */
package fr.tallatra.blooddonation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class that manages loading data from the internet.
 */
public class NetworkManager {
    /**
     * Shared counter for request ids; it is read and incremented together with the append to
     * idList inside synchronized(idList), so ids follow list order.
     */
    private static int id = 0;
    private static NetworkManager instance = null;
    private NetworkListener listener;
    private Context context;
    /**
     * Ids of started requests in start order; its last entry marks the newest request, which both
     * run() and loadFrenchData compare against.
     */
    private List<Integer> idList;

    private NetworkManager(NetworkListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // Synchronized so worker threads can append and read the list at the same time.
        idList = Collections.synchronizedList(new ArrayList<Integer>());
    }

    /**
     * Call this method to get (and set the listener if it wasn't set) the instance of this class.
     *
     * @param listener The listener that will be used.
     * @return The singleton instance.
     */
    public static NetworkManager getInstance(NetworkListener listener, Context context) {
        // Only the first call's context is stored; later calls pass a context that is ignored.
        if (instance == null) {
            instance = new NetworkManager(listener, context);
        }
        // The listener is swapped by reference, so the latest caller also receives results from
        // requests already in flight.
        if (listener != instance.getListener()) {
            instance.setListener(listener);
        }
        return instance;
    }

    private NetworkListener getListener() {
        return listener;
    }

    private void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * This method is used to load data from a Country.
     *
     * @param country  The country to load.
     * @param nECorner The north east corner.
     * @param sWCorner The south west corner.
     */
    public void loadFromNet(final Country country, final LatLng nECorner, final LatLng sWCorner) {
        //Not connected to the internet
        if(!isConnectedToInternet(context)) {
            // No thread is started, so the listener is not called at all while offline.
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final int myId;
                // The id and its place in the list are taken together, so the last id listed is the
                // newest request.
                synchronized (idList) {
                    // Example: the first request gets 0 and the list is [0]; a second gets 1 and
                    // the list is [0, 1]; when the first finishes, the last entry 1 is not 0, so
                    // its results are dropped.
                    myId = id++;
                    idList.add(myId);
                }

                //Only France is supported
                List<BloodSite> toReturn = country == Country.FRANCE ? loadFrenchData(nECorner, sWCorner) : null;

                //This is not the last request
                if (idList.size() == 0 || idList.get(idList.size() - 1) != myId) {
                    // A superseded request ends silently; for other countries toReturn is null and
                    // reaches the listener as null.
                    return;
                }

                // Called on this worker thread, not the main thread.
                listener.bloodSiteListChanged(toReturn);
            }
        }).start();
    }

    private List<BloodSite> loadFrenchData(LatLng nECorner, LatLng sWCorner) {
        List<BloodSite> returned = new ArrayList<>();
        // Both corners' coordinates are concatenated as plain doubles; the remaining query
        // parameters are fixed.
        String url = "http://carte.dondusang.com/gmap_regionchanged.php?" +
                "nelat=" + nECorner.latitude +
                "&nelon=" + nECorner.longitude +
                "&swlat=" + sWCorner.latitude +
                "&swlon=" + sWCorner.longitude +
                "&marker=2&fb=facebook&t1=0&t2=10";

        URL urlObject = null;
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        InputStream is;
        // Connectivity is rechecked because time may have passed since the thread started.
        try {
            is = isConnectedToInternet(context) ? urlObject.openConnection().getInputStream() : null;
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        //Not connected to the internet or can't reach the url
        if(is == null) {
            // An empty list, not null, so the newest request still notifies the listener with no
            // sites.
            return returned;
        }

        //There is input to read from
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);
        // Lines are joined with no separator, so line breaks in the response are lost before JSON
        // parsing.
        String content = "";
        boolean ok = true;
        do {
            try {
                String line = reader.readLine();
                if (line != null) {
                    content += line;
                } else {
                    ok = false;
                    reader.close();
                }
                //It's not the last id => stop
                if (idList.get(idList.size() - 1) != id - 1) {
                    reader.close();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        } while (ok);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
            // Entries are keyed "0", "1", and so on up to num_results minus one, and are looked up
            // by that index.
            int count = jsonObject.getInt("num_results");
            for (int i = 0; i < count; i++) {
                JSONObject jo = jsonObject.getJSONObject(String.valueOf(i));
                double lat = jo.getDouble("lat");
                double lon = jo.getDouble("lon");
                String text = jo.getString("text");
                String icon = jo.getString("icon");
                // -1 stands for a site with no c_id.
                long c_id = -1;
                String lp_libconv = null;
                Calendar date = null;
                String ville = null;
                String num_tel = null;
                String adr_mail = null;

                if (jo.has("c_id")) {
                    c_id = jo.getInt("c_id");
                }
                if (jo.has("lp_libconv")) {
                    lp_libconv = jo.getString("lp_libconv");
                }
                if (jo.has("c_date")) {
                    // c_date is read as seconds since the epoch, so it is multiplied by 1000; zero
                    // or a negative value leaves the date null.
                    if (jo.getLong("c_date") > 0) {
                        date = Calendar.getInstance();
                        date.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        date.setTimeInMillis(jo.getLong("c_date") * 1000);
                    }
                }
                if (jo.has("ville")) {
                    ville = jo.getString("ville");
                }
                if (jo.has("num_tel")) {
                    num_tel = jo.getString("num_tel");
                }
                if (jo.has("adr_mail")) {
                    adr_mail = jo.getString("adr_mail");
                }

                SiteType siteType;
                // The icon name's prefix picks the site type; any unmatched prefix becomes blood
                // and plasma.
                if (icon.startsWith("efs")) {
                    siteType = SiteType.efs;
                } else if (icon.startsWith("rou")) {
                    siteType = SiteType.mobile_blood;
                } else if (icon.startsWith("jau")) {
                    siteType = SiteType.mobile_plasma;
                } else {
                    siteType = SiteType.mobile_blood_plasma;
                }


                //Removing html tags and entities
                text = text.replaceAll("<br>", "\n");
                // All four spellings of the line break tag become newlines so the text can be
                // displayed as plain lines.
                text = text.replaceAll("<br/>", "\n");
                text = text.replaceAll("<br >", "\n");
                text = text.replaceAll("<br />", "\n");
                text = text.replaceAll("<b>", "");
                text = text.replaceAll("</b>", "");
                // Named HTML entities for accented vowels are replaced by the matching Unicode
                // characters.
                text = text.replaceAll("&aacute;", "\u00e1");
                text = text.replaceAll("&agrave;", "\u00e0");
                text = text.replaceAll("&acirc;", "\u00e2");
                text = text.replaceAll("&atild;", "\u00e3");
                text = text.replaceAll("&auml;", "\u00e4");
                text = text.replaceAll("&eacute;", "\u00e9");
                text = text.replaceAll("&egrave;", "\u00e8");
                text = text.replaceAll("&ecirc;", "\u00ea");
                text = text.replaceAll("&euml;", "\u00eb");
                text = text.replaceAll("&igrave;", "\u00ec");
                text = text.replaceAll("&iacute;", "\u00ed");
                text = text.replaceAll("&icirc;", "\u00ee");
                text = text.replaceAll("&iuml;", "\u00ef");
                text = text.replaceAll("&oacute;", "\u00f3");
                text = text.replaceAll("&ograve;", "\u00f2");
                text = text.replaceAll("&ocirc;", "\u00f4");
                text = text.replaceAll("&otild;", "\u00f5");
                text = text.replaceAll("&ouml;", "\u00f6");
                text = text.replaceAll("&ugrave;", "\u00f9");
                text = text.replaceAll("&uacute;", "\u00fa");
                text = text.replaceAll("&ucirc;", "\u00fb");
                text = text.replaceAll("&uuml;", "\u00fc");
                text = text.replaceAll("&quot;", "\"");
                text = text.replaceAll("&#039;", "'");
                // Carriage returns become newlines, then one space after each newline is dropped.
                text = text.replaceAll("\r", "\n");
                text = text.replaceAll("\n ", "\n");

                // If neither lp_ad3 nor lp_libconv is present, details and address stay null.
                String details = null, address = null;
                if (jo.has("lp_ad3")) {
                    //Details up to the first </div>, then the gbadresse div
                    details = text.substring(text.indexOf(">") + 1);
                    details = details.substring(0, details.indexOf("</div>"));

                    address = text.substring(text.indexOf(">") + 1);
                    address = address.substring(address.indexOf("</div>"));
                    // 20 is the length of the gbadresse opening tag, so the address starts right
                    // after it and ends at the next closing div.
                    address = address.substring(address.indexOf("<div id=\"gbadresse\">") + 20);
                    address = address.substring(0, address.indexOf("</div>"));
                } else if (jo.has("lp_libconv")) {
                    //Details in the second <div>, then the gbadresse div
                    text = text.replaceAll("<span style=\"color:#C62B2B\">", "");
                    // Colour spans are stripped so they don't end up inside the details or the
                    // address.
                    text = text.replaceAll("</span>", "");

                    // 5 is the length of "<div>"; skipping two opening divs reaches the details in
                    // the second div.
                    details = text.substring(text.indexOf("<div>") + 5);
                    details = details.substring(details.indexOf("<div>") + 5);
                    details = details.substring(0, details.indexOf("</div>"));

                    address = text.substring(text.indexOf("<div>") + 5);
                    address = address.substring(address.indexOf("<div>") + 5);
                    address = address.substring(address.indexOf("<div id=\"gbadresse\">") + 20);
                    address = address.substring(0, address.indexOf("</div>"));

                }

                BloodSite bs = new BloodSite(Country.FRANCE);
                bs.setSiteId(c_id);
                bs.setDate(date);
                bs.setSiteName(lp_libconv);
                bs.setLoc(new LatLng(lat, lon));
                bs.setType(siteType);
                bs.setCityName(ville);
                bs.setPhone(num_tel);
                bs.setMail(adr_mail);
                bs.setAddress(address);
                bs.setDetails(details);

                //Already listed: merge the time ranges
                if (returned.contains(bs)) {
                    //Start time of the new site, in millis
                    String firstHour = bs.getDetails().substring(0, bs.getDetails().indexOf("à"));
                    // Takes two characters before the first 'h' and two after; for "de 08h30 à
                    // 12h00" this gives "08h30", which becomes 8*3600000 + 30*60000 = 30600000 ms.
                    firstHour = firstHour.substring(firstHour.indexOf("h") - 2, firstHour.indexOf("h") + 3);
                    int firstHourMillis = Integer.valueOf(firstHour.substring(0, 2))*1000*60*60 + Integer.valueOf(firstHour.substring(3, 5))*1000*60;

                    //Start time of the already listed site, in millis
                    BloodSite existing = returned.get(returned.indexOf(bs));
                    String returnedFirstHour = existing.getDetails();
                    returnedFirstHour = returnedFirstHour.substring(0, returnedFirstHour.indexOf("à"));
                    returnedFirstHour = returnedFirstHour.substring(returnedFirstHour.indexOf("h") - 2, returnedFirstHour.indexOf("h") + 3);
                    int returnedFirstHourMillis = Integer.valueOf(returnedFirstHour.substring(0, 2))*1000*60*60 + Integer.valueOf(returnedFirstHour.substring(3, 5))*1000*60;

                    // Equal start times take the else branch, so the site listed first is kept.
                    if (returnedFirstHourMillis > firstHourMillis) {
                        //returned later than bs
                        String det = existing.getDetails();
                        // Takes the text from the last "de" to two characters after the last 'h';
                        // for "de 14h00 à 18h00" that is the whole range, which is appended to the
                        // earlier site's details with no separator.
                        det = det.substring(det.lastIndexOf("de"), det.lastIndexOf("h") + 3);
                        bs.setDetails(bs.getDetails() + det);

                        // The earlier-starting site replaces the listed one and moves to the end
                        // of the list.
                        returned.remove(existing);
                        returned.add(bs);
                    } else {
                        //returned earlier than bs
                        String det = bs.getDetails();
                        det = det.substring(det.lastIndexOf("de"), det.lastIndexOf("h") + 3);
                        existing.setDetails(existing.getDetails() + det);
                    }
                    //Doesn't exist add it
                } else {
                    returned.add(bs);
                }
            }
        } catch (JSONException e) {
            // Any parse failure ends the loop; the sites built so far are still returned.
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return returned;
    }

    /**
     * A utility that checks if the device is connected to the internet.
     * @param context The application's context.
     * @return true if the device is connected to the internet, false otherwise.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED);
    }
}
