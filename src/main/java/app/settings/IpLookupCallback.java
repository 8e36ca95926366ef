/*
 * Turns the HTTP reply of an IP lookup into three entries of the owning TrafficService's stats
 * map: "sip", "ip" and "ipCity". The service's ipSource chooses how the reply text is read: a
 * regex-wrapped JSON callback (1), plain-text regexes (2), a JSON envelope (3), or, for any other
 * value, an HTML document built token by token and searched for its first centred paragraph. Every
 * route leaves ip null on failure, so one shared tail writes either failure markers or the trimmed
 * address, its shortened prefix and the city. onError writes error markers under the same keys
 * instead.
 */
package app.settings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpRequester;
import app.util2.RegexUtils;

public class IpLookupCallback extends HttpRequester.ResponseHandler {

    /**
     * The service whose stats, ipSource and ipLimit fields this callback reads and changes in
     * place.
     */
    public final TrafficService query;

    public IpLookupCallback(TrafficService trafficService) {
        this.query = trafficService;
    }

    @Override
    public void onError(Throwable e) throws JSONException {
        // Fills the same three keys that parse fills, so readers of stats find an entry after a
        // failed request too.
        query.stats.put("sip", "错误");
        query.stats.put("ip", "错误");
        query.stats.put("ipCity", "错误");
    }

    @Override
    public Object parse(k.g0 response) throws IOException, JSONException {

        String ip = null, cityName = null;

        // Any other status skips every branch and leaves ip null, so the failure markers are
        // written below and ipLimit is not touched.
        if (response.h == 200) {
            // Only the value 1 is advanced to 2; other values stay as they are.
            if (query.ipLimit == 1) query.ipLimit = 2;
            // All branches parse this one string.
            String ipCallBack = response.k.l();
            switch (query.ipSource) {
                case 1:
                    JSONObject ipJson;
                    ipJson = g.a.h.a.a.K(RegexUtils.findGroup("IPCallBack\\((.*?)\\);", ipCallBack, 1));
                    if (ipJson != null) {
                        ip = ipJson.optString("ip", "未知");
                        cityName = ipJson.optString("addr", "未知");
                    }
                    break;
                case 2:
                    // The ip pattern depends on the two spaces that end the address, so spaces are
                    // removed only from the copy used for the city, which takes everything after
                    // "来自于：" to the end of the text.
                    ip = RegexUtils.findGroup("IP：(.*?)  ", ipCallBack, 1);
                    cityName = RegexUtils.findGroup("来自于：(.*?)$", ipCallBack.replace(" ", ""), 1);
                    break;
                case 3:
                    ipJson = g.a.h.a.a.K(ipCallBack);
                    // Only code 0 with a "data" key counts as success; anything else leaves ip
                    // null. Note that the address is read from "addr".
                    if (ipJson!=null && ipJson.optInt("code") == 0 && ipJson.has("data")){
                        JSONObject data = ipJson.optJSONObject("data");
                        ip = data.optString("addr", "未知");
                        // Country and city are joined with no gap, and province follows after a
                        // space: country "A", city "B" and province "C" give "AB C". Missing city
                        // or province add empty text.
                        cityName = data.optString("country", "未知") + data.optString("city") + " " + data.optString("province");
                    }
                    break;
                default:
                    // Parse the HTML page into a document
                    m.b.f.b treeBuilder = new m.b.f.b();
                    StringReader reader = new StringReader(ipCallBack);
                    m.b.f.g_2 parser = new m.b.f.g_2(treeBuilder);
                    g.a.h.a.a.Z(reader, "String input must not be null");
                    g.a.h.a.a.Z("", "BaseURI must not be null");
                    g.a.h.a.a.Y(parser);
                    (treeBuilder.d = new m.b.e.g_2("")).o = parser;
                    treeBuilder.a_4 = parser;
                    treeBuilder.h = parser.b;
                    // The reader buffers 32768 characters at a time.
                    m.b.f.a charReader = new m.b.f.a(reader, 32768);
                    treeBuilder.b = charReader;
                    // An error list is allocated only when parser.a.e is positive and none exists
                    // yet; otherwise it is set to null.
                    boolean trackErrors = parser.a.e > 0;
                    if (trackErrors && charReader.i == null) {
                        charReader.i = new ArrayList<>(409);
                        charReader.B();
                    } else if (!trackErrors) {
                        charReader.i = null;
                    }
                    treeBuilder.g_4 = null;
                    treeBuilder.c_3 = new m.b.f.k_2(treeBuilder.b, parser.a);
                    treeBuilder.e = new ArrayList<>(32);
                    treeBuilder.i = new HashMap<>();
                    treeBuilder.f_4 = "";
                    treeBuilder.l = m.b.f.c.Initial;
                    treeBuilder.m_3 = null;
                    treeBuilder.n = false;
                    treeBuilder.o = null;
                    treeBuilder.p = null;
                    treeBuilder.q = new ArrayList<>();
                    treeBuilder.r = new ArrayList<>();
                    treeBuilder.s = new ArrayList<>();
                    treeBuilder.t = new m.b.f.i_2.g_2();
                    treeBuilder.u = true;
                    treeBuilder.v = false;
                    m.b.f.k_2 tokeniser = treeBuilder.c_3;
                    m.b.f.i_2.j_2 eofType = m.b.f.i_2.j_2.EOF;
                    // Feed tokens to the tree builder until the end of input
                    while (true) {
                        if (!tokeniser.e) {
                            tokeniser.c.f(tokeniser, tokeniser.a_4);
                            continue;
                        }
                        StringBuilder charsBuilder = tokeniser.g_4;
                        m.b.f.i_2 token;
                        if (charsBuilder.length() != 0) {
                            String chars = charsBuilder.toString();
                            charsBuilder.delete(0, charsBuilder.length());
                            tokeniser.f_4 = null;
                            m.b.f.i_2.c charToken = tokeniser.l;
                            token = charToken;
                            charToken.b = chars;
                        } else {
                            String pendingChars = tokeniser.f_4;
                            if (pendingChars != null) {
                                m.b.f.i_2.c charToken = tokeniser.l;
                                charToken.b = pendingChars;
                                tokeniser.f_4 = null;
                                token = charToken;
                            } else {
                                tokeniser.e = false;
                                token = tokeniser.d;
                            }
                        }
                        treeBuilder.c(token);
                        token.g();
                        if (token.a_4 == eofType) {
                            break;
                        }
                    }
                    // After parsing, the reader is closed out and the per-parse structures are
                    // dropped, leaving the built document in treeBuilder.d.
                    treeBuilder.b.d();
                    treeBuilder.b = null;
                    treeBuilder.c_3 = null;
                    treeBuilder.e = null;
                    treeBuilder.i = null;

                    // Select the first centered paragraph inside the body
                    ArrayList bodys = treeBuilder.d.Q("body");
                    g.a.h.a.a.W("p[align=center]");
                    g.a.h.a.a.Y(bodys);
                    m.b.g.e_2 evaluator = m.b.g.j_2.j("p[align=center]");
                    ArrayList<m.b.e.i_2> matches = new m.b.g.d_2();
                    // Elements are keyed by identity, so an element found under more than one body
                    // is added only once, in first-found order.
                    IdentityHashMap<m.b.e.i_2, Boolean> seen = new IdentityHashMap<>();
                    for (m.b.e.i_2 body : (ArrayList<m.b.e.i_2>) bodys) {
                        g.a.h.a.a.Y(evaluator);
                        g.a.h.a.a.Y(body);
                        m.b.g.d_2 found = new m.b.g.d_2();
                        // Walks the body's subtree and collects into found each element the
                        // evaluator matches.
                        m.b.g.g_2.a(new m.b.g.a(body, found, evaluator), body);
                        for (m.b.e.i_2 myDiv : found) {
                            if (seen.put(myDiv, Boolean.TRUE) == null) {
                                matches.add(myDiv);
                            }
                        }
                    }
                    m.b.e.i_2 pMessage;
                    if (matches.isEmpty()) {
                        pMessage = null;
                    } else {
                        // Only the first matched paragraph is used.
                        pMessage = matches.get(0);
                    }

                    // Without a centered paragraph ip stays null, so the failure marker is recorded.
                    if (pMessage != null) {
                        ArrayList aDiv = pMessage.Q("a");
                        StringBuilder prettyTextBuilder = m.b.d.a.b();
                        for (m.b.e.i_2 n : (ArrayList<m.b.e.i_2>) aDiv) {
                            if (prettyTextBuilder.length() != 0)
                                prettyTextBuilder.append(" ");
                            prettyTextBuilder.append(n.S());
                        }
                        ip = m.b.d.a.g(prettyTextBuilder);
                        // The city is the segment right after the first "来自：" label.
                        // Without the label the city is unknown, as in the JSON sources.
                        cityName = "未知";
                        // Index 1 is the text between the first label and the next one, or the end
                        // of the text.
                        if (pMessage.N().split("来自：").length > 1)
                            cityName = pMessage.N().split("来自：")[1];
                    }
            }
        }
        // A null ip from any branch, or from a non-200 status, records the failure marker under
        // all three keys.
        if (ip == null) {
            query.stats.put("sip", "失败");
            query.stats.put("ip", "失败");
            query.stats.put("ipCity", "失败");
        } else {
            ip = ip.trim();
            query.stats.put("sip", ip.replaceAll("\\.\\d+\\.\\d+$", ""));
            query.stats.put("ip", ip);
            query.stats.put("ipCity", cityName);
        }
        // Results travel only through query.stats; the return value is always null.
        return null;
    }
}
