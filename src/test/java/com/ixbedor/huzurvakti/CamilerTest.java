/*
 * Asks the bridge for mosques within 650 of a point in Eminönü and reads the raw response handed
 * to hvCamiler. The three mosque names must match exactly. A latitude of 95 must give an empty
 * string.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: nearby mosques, through the Overpass stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CamilerTest {

    @Test public void camiler() throws Exception {
        Sunucu.baslat();
        Uygulama u = new Uygulama();
        u.hv.camiler(41.0170, 28.9710, 650); // Eminönü
        String js = u.bekle("hvCamiler(");
        // The JS argument is a quoted JSON string; 10 is the length of "hvCamiler(", and
        // JSONTokener unquotes what follows so it can be parsed a second time.
        String ham = (String) new JSONTokener(js.substring(js.indexOf("hvCamiler(") + 10)).nextValue();
        JSONArray e = new JSONObject(ham).getJSONArray("elements");
        Set<String> adlar = new HashSet<>();
        for (int i = 0; i < e.length(); i++) adlar.add(e.getJSONObject(i).getJSONObject("tags").getString("name"));
        assertEquals(Set.of("Yeni Cami", "Rüstem Paşa Camii", "Süleymaniye Camii"), adlar);
        // Clearing the log makes the next bekle match only the second call's result.
        u.js.clear();
        u.hv.camiler(95, 28.971, 650); // Overpass refuses a latitude past the pole
        assertEquals("window.hvCamiler && hvCamiler(\"\")", u.bekle("hvCamiler("));
    }
}
