/*
 * Checks how ConfigParser turns a rewarded-video config JSON into a RewardConfig. Helpers build
 * creative and config JSON as strings. parser() builds a parser from the local settings, the
 * per-network mappers and an allow-list of rewarded class names, and collects each creative it
 * rejects through the error listener. The tests then check which creatives survive, in what order,
 * what params each carries, and which were reported.
 */
package jp.lorlevik.fluctsdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.shared.AdNetwork;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    /**
     * Mappers for some networks. The creative with no matching mapper below keeps its data
     * unchanged.
     */
    private static final List<NetworkInfo.ParamsMapper> MAPPERS = Arrays.asList(
            new NetworkInfo.AdColonyParamsMapper(),
            new NetworkInfo.CorsaParamsMapper(),
            new NetworkInfo.AppLovinParamsMapper(),
            new NetworkInfo.LorlevikParamsMapper());

    /**
     * Only ADNW creatives get an imp_url. Every creative shares load_order 1 and the pkv values P,
     * K and V; data is raw JSON inserted without quoting.
     */
    private static String creative(String className, int priority, String type, String data) {
        return "{\"class_name\":\"" + className + "\",\"priority\":" + priority + ",\"load_order\":1,\"type\":\"" + type
                + "\"," + ("ADNW".equals(type) ? "\"imp_url\":\"https://ads.example/imp\"," : "")
                + "\"pkv\":{\"p\":\"P\",\"k\":\"K\",\"v\":\"V\"},\"data\":" + data + "}";
    }

    private static String config(boolean ignoreLocalSettings, String... creatives) {
        // opportunity_based is fixed at false; only ignore_local_settings changes between tests.
        return "{\"ignore_local_settings\":" + ignoreLocalSettings + ",\"opportunity_based\":false,\"creatives\":["
                + String.join(",", creatives) + "]}";
    }

    /** The allow-list as the rewarded controller builds it. */
    private static ConfigParser parser(LorlevikRewardedVideoSettings settings, List<JSONObject> errors) {
        // The allow-list holds the rewarded class name of every AdNetwork value; a class_name
        // outside it is rejected, as SomeOtherClass is below.
        Set<String> allowed = new HashSet<>();
        for (AdNetwork network : AdNetwork.values()) {
            allowed.add(network.getRewardedVideoClassName());
        }
        ConfigParser parser = new ConfigParser(settings, MAPPERS, allowed);
        // Each rejected creative's JSON is collected, in the order the parser reports it.
        parser.setErrorListener((creativeJson, ex) -> errors.add(creativeJson));
        return parser;
    }

    @Test
    public void creativesGetTheirNetworksParamsAndBadOnesAreReported() throws Exception {
        List<JSONObject> errors = new ArrayList<>();
        // Six creatives are given. Priorities 1 to 3 are kept; 4 fails the allow-list, 5 has none
        // of the other fields, and 6 has an unknown type.
        RewardConfig config = parser(new LorlevikRewardedVideoSettings.Builder().build(), errors).parse(config(false,
                creative("LorlevikRewardedVideoLorlevik", 1, "VAST", "{\"group_id\":\"g\",\"unit_id\":\"u\",\"xml\":\"<VAST/>\"}"),
                creative("LorlevikRewardedVideoAdColony", 2, "ADNW", "{\"app_id\":\"a\",\"zone_id\":\"z\",\"all_zone_ids\":[\"z\",\"y\"],\"x\":1}"),
                creative("LorlevikRewardedVideoMaio", 3, "ADNW", "{\"media_id\":\"m\",\"zone_id\":\"z\"}"),
                creative("SomeOtherClass", 4, "ADNW", "{}"),
                "{\"class_name\":\"LorlevikRewardedVideoMaio\",\"priority\":5}",
                creative("LorlevikRewardedVideoMaio", 6, "BANNER", "{}")));

        List<NetworkInfo> creatives = config.getCreatives();
        assertEquals(3, creatives.size());
        NetworkInfo lorlevik = creatives.get(0);
        assertEquals(NetworkInfo.NetworkType.VAST, lorlevik.getType());
        // The VAST creative has no imp_url because creative() adds one only for ADNW.
        assertNull(lorlevik.getImpUrl());
        // These params hold both the data fields and the pkv key, while pkv p is exposed through
        // its own getter.
        Map<String, String> params = lorlevik.getParams();
        assertEquals("<VAST/>", params.get("xml"));
        assertEquals("g", params.get("group_id"));
        assertEquals("K", params.get("k"));
        assertEquals("P", lorlevik.getPkvP());

        NetworkInfo adColony = creatives.get(1);
        assertEquals("https://ads.example/imp", adColony.getImpUrl());
        assertEquals(2, adColony.getPriority());
        // The all_zone_ids array is joined with commas into a new key.
        assertEquals("z,y", adColony.getParams().get("all_zone_ids_processed"));
        // Only three entries remain out of the four data fields, so the mapper does not copy the
        // data wholesale.
        assertEquals(3, adColony.getParams().size());

        // No mapper: the data is copied as it is.
        assertEquals("m", creatives.get(2).getParams().get("media_id"));
        // Only media_id and zone_id are there, so no pkv entry is added for this creative.
        assertEquals(2, creatives.get(2).getParams().size());

        // Rejections come in input order, while the valid creatives between them are still parsed.
        assertEquals(3, errors.size());
        assertEquals("SomeOtherClass", errors.get(0).getString("class_name"));
        assertEquals(5, errors.get(1).getInt("priority"));
        // An unknown type skips only that creative.
        assertEquals(6, errors.get(2).getInt("priority"));
    }

    @Test
    public void inactiveNetworksAreDroppedUnlessTheServerIgnoresLocalSettings() throws Exception {
        LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings.Builder()
                .adNetworkActive(AdNetwork.MAIO, false).build();
        String maio = creative("LorlevikRewardedVideoMaio", 1, "ADNW", "{\"media_id\":\"m\",\"zone_id\":\"z\"}");
        String lorlevik = creative("LorlevikRewardedVideoLorlevik", 2, "VAST", "{\"xml\":\"<VAST/>\"}");
        List<JSONObject> errors = new ArrayList<>();

        // With the server not overriding, the inactive MAIO creative is dropped and the VAST one
        // is kept.
        RewardConfig local = parser(settings, errors).parse(config(false, maio, lorlevik));
        assertEquals(1, local.getCreatives().size());
        assertEquals("LorlevikRewardedVideoLorlevik", local.getCreatives().get(0).getClassName());

        // With ignore_local_settings true, the same settings no longer drop MAIO, so both
        // creatives are kept.
        RewardConfig ignoring = parser(settings, errors).parse(config(true, maio, lorlevik));
        assertEquals(true, ignoring.getIgnoreLocalSettings());
        assertEquals(2, ignoring.getCreatives().size());
        // The errors list is shared by both parses and stays empty, so dropping an inactive
        // network is not reported as an error.
        assertEquals(0, errors.size());
    }
}
