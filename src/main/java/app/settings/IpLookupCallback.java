package app.settings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import okhttp3.Response;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.HtmlTreeBuilder;
import org.jsoup.parser.Parser;
import org.jsoup.select.Collector;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpRequester;
import app.util2.RegexUtils;

/**
 * Handles the IP lookup response and writes the results under "sip", "ip" and "ipCity" in
 * query.stats. All three keys are always set together, on error, on failure or on success.
 */
public class IpLookupCallback extends HttpRequester.ResponseHandler {

    public final TrafficService query;

    public IpLookupCallback(TrafficService trafficService) {
        this.query = trafficService;
    }

    @Override
    public void onError(Throwable e) throws JSONException {
        // A request error stores the same marker under all three keys, so no stale value stays
        // behind.
        query.stats.put("sip", "错误");
        query.stats.put("ip", "错误");
        query.stats.put("ipCity", "错误");
    }

    @Override
    public Object parse(Response response) throws IOException, JSONException {

        String ip = null, cityName = null;

        // Only status 200 is parsed. Any other status leaves ip null and ends in the failure
        // marker below.
        if (response.code() == 200) {
            // The switch from 1 to 2 happens on any 200 response, even if parsing then finds no
            // ip. Other values are left unchanged.
            if (query.ipLimit == 1) query.ipLimit = 2;
            String ipCallBack = response.body().string();
            // ipSource picks the response format: 1 is wrapped JSON, 2 is labelled plain text, 3
            // is JSON with code and data, and anything else is an HTML page.
            switch (query.ipSource) {
                case 1:
                    JSONObject ipJson;
                    // The lazy group takes the text from "IPCallBack(" up to the first ");". For
                    // example, IPCallBack({"ip":"x"}); gives {"ip":"x"}.
                    ipJson = g.a.h.a.a.K(RegexUtils.findGroup("IPCallBack\\((.*?)\\);", ipCallBack, 1));
                    if (ipJson != null) {
                        ip = ipJson.optString("ip", "未知");
                        cityName = ipJson.optString("addr", "未知");
                    }
                    break;
                case 2:
                    // The ip runs from the label to the first double space. The city is matched
                    // after all spaces are removed, and runs to the end of the text.
                    ip = RegexUtils.findGroup("IP：(.*?)  ", ipCallBack, 1);
                    cityName = RegexUtils.findGroup("来自于：(.*?)$", ipCallBack.replace(" ", ""), 1);
                    break;
                case 3:
                    ipJson = g.a.h.a.a.K(ipCallBack);
                    // Only code 0 with a data member counts. Anything else leaves ip null.
                    if (ipJson!=null && ipJson.optInt("code") == 0 && ipJson.has("data")){
                        JSONObject data = ipJson.optJSONObject("data");
                        ip = data.optString("addr", "未知");
                        // Country and city are joined directly, with a space before the province.
                        // For example, "A", "B", "C" gives "AB C". A missing city adds "".
                        cityName = data.optString("country", "未知") + data.optString("city") + " " + data.optString("province");
                    }
                    break;
                default:
                    // Parse the HTML page into a document
                    HtmlTreeBuilder treeBuilder = new HtmlTreeBuilder();
                    StringReader reader = new StringReader(ipCallBack);
                    Parser parser = new Parser(treeBuilder);
                    g.a.h.a.a.Z(reader, "String input must not be null");
                    g.a.h.a.a.Z("", "BaseURI must not be null");
                    g.a.h.a.a.Y(parser);
                    // Feed tokens to the tree builder until the end of input
                    Document document = parser.parseInput(reader, "");

                    // Select the first centered paragraph inside the body
                    ArrayList bodys = document.select("body");
                    g.a.h.a.a.W("p[align=center]");
                    g.a.h.a.a.Y(bodys);
                    Evaluator evaluator = QueryParser.parse("p[align=center]");
                    ArrayList<Element> matches = new Elements();
                    // Keyed by identity, so an element found under more than one body is kept
                    // once, in first-seen order.
                    IdentityHashMap<Element, Boolean> seen = new IdentityHashMap<>();
                    for (Element body : (ArrayList<Element>) bodys) {
                        g.a.h.a.a.Y(evaluator);
                        g.a.h.a.a.Y(body);
                        Elements found = Collector.collect(evaluator, body);
                        for (Element myDiv : found) {
                            if (seen.put(myDiv, Boolean.TRUE) == null) {
                                matches.add(myDiv);
                            }
                        }
                    }
                    Element pMessage;
                    if (matches.isEmpty()) {
                        pMessage = null;
                    } else {
                        pMessage = matches.get(0);
                    }

                    ArrayList aDiv = pMessage.select("a");
                    StringBuilder prettyTextBuilder = new StringBuilder();
                    // Link texts are joined with single spaces. For example, "1.2" and "3.4" give
                    // "1.2 3.4".
                    for (Element n : (ArrayList<Element>) aDiv) {
                        if (prettyTextBuilder.length() != 0)
                            prettyTextBuilder.append(" ");
                        prettyTextBuilder.append(n.text());
                    }
                    ip = prettyTextBuilder.toString();
                    // The city is the segment right after the first "来自：" label.
                    cityName = pMessage.ownText().split("来自：")[1];
            }
        }
        // In cases 1 and 3, a parsed JSON body already sets ip to a default, so null means nothing
        // was extracted.
        if (ip == null) {
            query.stats.put("sip", "失败");
            query.stats.put("ip", "失败");
            query.stats.put("ipCity", "失败");
        } else {
            // Trimming first lets the "$" anchor below match despite trailing whitespace.
            ip = ip.trim();
            query.stats.put("sip", ip.replaceAll("\\.\\d+\\.\\d+$", ""));
            query.stats.put("ip", ip);
            query.stats.put("ipCity", cityName);
        }
        // Results reach callers only through query.stats.
        return null;
    }
}
