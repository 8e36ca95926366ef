/*
 * STAND-IN, not part of the app: a small local replacement for the carrier's servers
 * (China Unicom m.client.10010.com and act.10010.com), answering only the paths the app's code
 * calls: the SMS code and the logins, the package flow, the vice card, the balance and the daily
 * sign-in. Used by the app's tests and by its start (README "Stand-ins"). The real servers can't
 * be had here; the app's URLs stay as they are. The JVM reaches this server through its own host
 * mapping (-Djdk.net.hosts.file=stubs/hosts) and trusts the certificate made here through
 * javax.net.ssl.trustStore. HTTPS on 127.0.0.1:443.
 *
 * Every answer is computed from the request and the state kept here: per mobile number an account
 * with a plan whose usage grows with each package query, the SMS codes, tokens and session cookies
 * it issued, the logins per day and the days signed in. The sign-in part is a plain stand-in that
 * accepts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class UnicomStandIn {
    /** The host names the certificate covers; stubs/hosts maps each of them to 127.0.0.1. */
    static final String[] HOSTS = {"m.client.10010.com", "act.10010.com", "img.client.10010.com", "localhost"};
    /** Successful SMS logins allowed per number and day; the next one is refused with code 1. */
    public static final int LOGIN_LIMIT = 5;
    static final BigDecimal PLAN = new BigDecimal("30720"), CARRY = new BigDecimal("2048"),
            DIRECTED = new BigDecimal("40960"), VICE = new BigDecimal("10240"), STEP = new BigDecimal("12.5"),
            VICE_STEP = new BigDecimal("6.25"), FEE = new BigDecimal("29"), BALANCE = new BigDecimal("100"),
            EXCEED_PRICE = new BigDecimal("0.01");
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        final String mobile, vice, viceSecret;
        String smsCode;
        /** MB used this month: main pool (beyond PLAN + CARRY it is exceed flow), directed, two free-flow policies, vice card. */
        BigDecimal used = BigDecimal.ZERO, directed = BigDecimal.ZERO, free1 = BigDecimal.ZERO, free2 = BigDecimal.ZERO,
                viceUsed = BigDecimal.ZERO, dayUse = BigDecimal.ZERO;
        LocalDate useDay = LocalDate.now(), loginDay = LocalDate.now(), signedDay;
        int logins, signDays;

        Account(String mobile) {
            this.mobile = mobile;
            vice = String.valueOf(Long.parseLong(mobile) ^ 1L);
            viceSecret = hex(8);
        }

        void use(BigDecimal mb) {
            if (!useDay.equals(LocalDate.now())) {
                useDay = LocalDate.now();
                dayUse = BigDecimal.ZERO;
            }
            used = used.add(mb);
            dayUse = dayUse.add(mb);
        }

        BigDecimal exceed() {
            return used.subtract(PLAN.add(CARRY)).max(BigDecimal.ZERO);
        }

        BigDecimal fee() {
            return FEE.add(exceed().multiply(EXCEED_PRICE));
        }
    }

    static final class Session {
        final Account account;
        final String device;
        /** Set when the same number logged in later on another device: answers "999998". */
        boolean elsewhere;

        Session(Account account, String device) {
            this.account = account;
            this.device = device;
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json;charset=UTF-8", body;
        final List<String> cookies = new ArrayList<>();

        Reply(String body) {
            this.body = body;
        }
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Account> tokens = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static HttpsServer https;

    /** Starts the server and prints the SMS codes it sends, until the JVM is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Unicom stand-in on https://127.0.0.1:443; trust store "
                + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM; later calls do nothing. Makes a fresh certificate for HOSTS
     * with keytool and writes the trust store that javax.net.ssl.trustStore names (or sets that
     * property to target/stubs/truststore.p12 when it is unset).
     */
    public static void start() throws Exception {
        if (home() != UnicomStandIn.class) {
            onHome("start");
            return;
        }
        synchronized (UnicomStandIn.class) {
            if (https != null) {
                return;
            }
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", new File("target/stubs/truststore.p12").getAbsolutePath());
            }
            if (System.getProperty("javax.net.ssl.trustStorePassword") == null) {
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            }
            final File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
            final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            final File keyStore = new File(trustStore.getParentFile(), "standin-key.p12");
            trustStore.getParentFile().mkdirs();
            keyStore.delete();
            final StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) {
                san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
            }
            final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=m.client.10010.com, O=TS stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            final String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, password);
            }
            final KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", keys.getCertificate("standin"));
            try (OutputStream o = new FileOutputStream(trustStore)) {
                trust.store(o, password);
            }
            // A Robolectric sandbox puts Conscrypt first among the JVM's providers, and from then on
            // the JDK's own TLS fails (its EC set-up asks Conscrypt for curves it lacks). So the TLS
            // here comes from a Conscrypt provider of its own (Robolectric brings Conscrypt), whether
            // the server starts before a sandbox or inside one.
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            final SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            context.init(kmf.getKeyManagers(), new TrustManager[0], null);
            final HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            secure.createContext("/", UnicomStandIn::handle);
            secure.setExecutor(Executors.newCachedThreadPool(r -> {
                final Thread t = new Thread(r, "unicom-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so that the server's dispatcher thread is a daemon too
            // and never keeps a finished JVM alive.
            final Thread starter = new Thread(secure::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            https = secure;
        }
    }

    /** Forgets every account, code, token, session, login count and sign-in. */
    public static void reset() {
        if (home() != UnicomStandIn.class) {
            onHome("reset");
            return;
        }
        synchronized (UnicomStandIn.class) {
            accounts.clear();
            tokens.clear();
            sessions.clear();
        }
    }

    /** Adds mb megabytes to the main-pool usage of every account (past the plan it becomes exceed flow). */
    public static void advanceUsage(double mb) {
        if (home() != UnicomStandIn.class) {
            onHome("advanceUsage", mb);
            return;
        }
        synchronized (UnicomStandIn.class) {
            for (Account a : accounts.values()) {
                a.use(BigDecimal.valueOf(mb));
            }
        }
    }

    /** The SMS code last sent to mobile and not yet used, or null. */
    public static String smsCode(String mobile) {
        if (home() != UnicomStandIn.class) {
            return (String) onHome("smsCode", mobile);
        }
        synchronized (UnicomStandIn.class) {
            final Account a = accounts.get(mobile);
            return a == null ? null : a.smsCode;
        }
    }

    /**
     * The copy of this class that the JVM's own class loader holds. A Robolectric sandbox loads its
     * own copy; every copy hands its calls to this one, so the JVM has one server and one state.
     */
    static Class<?> home() {
        try {
            return Class.forName(UnicomStandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return UnicomStandIn.class;
        }
    }

    static Object onHome(String name, Object... args) {
        try {
            for (Method m : home().getMethods()) {
                if (m.getName().equals(name)) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        // The app sends its session cookie and "devicedId=..." in separate Cookie headers.
        final Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                final String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    cookies.put(kv[0], kv[1]);
                }
            }
        }
        final String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        final Reply reply;
        synchronized (UnicomStandIn.class) {
            reply = answer(host + ex.getRequestURI().getPath(), form, cookies);
        }
        final byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (String cookie : reply.cookies) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        ex.sendResponseHeaders(reply.status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    static Reply answer(String where, Map<String, String> form, Map<String, String> cookies) {
        final Session session = sessions.get(cookies.get("ecs_token"));
        final Account a = session == null || session.elsewhere ? null : session.account;
        switch (where) {
            case "m.client.10010.com/mobileService/sendRadomNum.htm": {
                final String mobile = form.getOrDefault("mobile", "");
                if (!mobile.matches("1\\d{10}")) {
                    return new Reply(json(obj("rsp_code", "2114", "rsp_desc", "请输入正确的手机号码")));
                }
                final Account to = accounts.computeIfAbsent(mobile, Account::new);
                to.smsCode = String.format("%06d", RANDOM.nextInt(1000000));
                System.out.println("SMS code for " + mobile + ": " + to.smsCode);
                return new Reply(json(obj("rsp_code", "0000", "rsp_desc", "验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7))));
            }
            case "m.client.10010.com/mobileService/radomLogin.htm": {
                final Account to = accounts.get(form.get("mobile"));
                if (to != null && !to.loginDay.equals(LocalDate.now())) {
                    to.loginDay = LocalDate.now();
                    to.logins = 0;
                }
                if (to != null && to.logins >= LOGIN_LIMIT) {
                    return new Reply(json(obj("code", "1", "type", "loginLimit", "desc", "登录次数限制")));
                }
                if (to == null || to.smsCode == null || !to.smsCode.equals(form.get("password"))) {
                    return new Reply(json(obj("code", "2", "desc", "验证码错误，请重新输入")));
                }
                to.smsCode = null;
                to.logins++;
                final String token = hex(32);
                tokens.put(token, to);
                return login(to, token, form.get("deviceId"));
            }
            case "m.client.10010.com/mobileService/onLine.htm": {
                final String token = form.get("token_online");
                final Account to = tokens.get(token);
                if (to == null) {
                    return new Reply(json(obj("code", "2", "desc", "登录已失效，请重新登录")));
                }
                return login(to, token, form.get("deviceId"));
            }
            case "m.client.10010.com/servicequerybusiness/operationservice/queryOcsPackageFlowLeftContentRevisedInJune": {
                if (!cookies.containsKey("ecs_token")) {
                    return new Reply("999999");
                }
                if (session == null) {
                    return new Reply(json(obj("code", "1", "desc", "Cookie已失效")));
                }
                if (session.elsewhere) {
                    return new Reply("999998");
                }
                return new Reply(packageFlow(a));
            }
            case "m.client.10010.com/servicequerybusiness/operationservice/queryViceCardAllowance.htm": {
                if (a == null) {
                    return denied();
                }
                if (!a.viceSecret.equals(form.get("ViceCardmobile"))) {
                    return new Reply(json(obj("code", "2", "desc", "副卡号码有误")));
                }
                a.viceUsed = a.viceUsed.add(VICE_STEP);
                return new Reply(json(obj("code", "0000", "desc", "成功", "resources", List.of(obj(
                        "feePolicyId", "90000002", "feePolicyName", "副卡共享国内流量", "addUpItemName", "副卡流量",
                        "total", mb(VICE), "use", mb(a.viceUsed), "remain", mb(VICE.subtract(a.viceUsed).max(BigDecimal.ZERO)),
                        "limited", "0", "viceCardlist", List.of(obj("viceCardflag", "0", "usernumber", a.vice, "use", mb(a.viceUsed))))))));
            }
            case "m.client.10010.com/servicequerybusiness/balancenew/accountBalancenew.htm": {
                if (a == null) {
                    return denied();
                }
                final String fee = mb(a.fee()), left = mb(BALANCE.subtract(a.fee()));
                return new Reply(json(obj("code", "0000", "desc", "成功", "curntbalancecust", left, "canuselimitcust", "0.00",
                        "directionalPayFeeTotal", "0.00", "canusefeecustNew", left, "spayfeecust", "0.00", "realfeecust", fee,
                        "canusefeecust", left, "canuseprecust", "0.00", "allbillfee", fee)));
            }
            case "act.10010.com/SigninApp/signin/daySign": {
                if (a == null) {
                    return new Reply(json(obj("status", "1", "msg", "请先登录")));
                }
                if (LocalDate.now().equals(a.signedDay)) {
                    return new Reply(json(obj("status", "2", "msg", "今日已签到")));
                }
                a.signedDay = LocalDate.now();
                a.signDays++;
                return new Reply(json(obj("status", "0", "msg", "签到成功", "data", obj("signDays", a.signDays, "coin", 10))));
            }
            case "act.10010.com/SigninApp/signin/singRemind": {
                if (a == null) {
                    return new Reply(json(obj("status", "1", "msg", "请先登录")));
                }
                return new Reply(json(obj("status", "0", "msg", "签到提醒已开启")));
            }
            default: {
                final Reply r = new Reply("{\"code\":\"404\",\"desc\":\"not found: " + where + "\"}");
                r.status = 404;
                return r;
            }
        }
    }

    /** Answer of a query endpoint to a request without a live session cookie. */
    static Reply denied() {
        return new Reply(json(obj("code", "999999", "desc", "请先登录")));
    }

    /** A new session for the account on device; sessions of that number on other devices now answer "999998". */
    static Reply login(Account a, String token, String device) {
        for (Session s : sessions.values()) {
            if (s.account == a && !String.valueOf(s.device).equals(String.valueOf(device))) {
                s.elsewhere = true;
            }
        }
        final String session = hex(16);
        sessions.put(session, new Session(a, device));
        final Reply r = new Reply(json(obj("code", "0", "desc", "登录成功", "token_online", token)));
        r.cookies.add("ecs_token=" + session + "; Domain=.10010.com; Path=/; HttpOnly");
        r.cookies.add("c_mobile=" + a.mobile + "; Domain=.10010.com; Path=/");
        return r;
    }

    /** One package query: counts this query's usage, then reports the month so far. */
    static String packageFlow(Account a) {
        a.use(STEP);
        a.directed = a.directed.add(new BigDecimal("2"));
        a.free1 = a.free1.add(new BigDecimal("1.5"));
        a.free2 = a.free2.add(new BigDecimal("0.5"));
        final BigDecimal total = PLAN.add(CARRY), inPlan = a.used.min(total), carried = a.used.min(CARRY),
                exceed = a.exceed(), free = a.free1.add(a.free2);
        final Map<String, Object> rq = obj("code", "0000", "desc", "成功", "packageName", "4G大王卡套餐-29元",
                "sumPercent", mb(inPlan.multiply(new BigDecimal("100")).divide(total, 2, RoundingMode.HALF_UP)),
                "summary", obj("sum", mb(a.used), "freeFlow", mb(free), "domesticDailyFlow", mb(a.dayUse),
                        "monthNum", LocalDate.now().getMonthValue()),
                "resources", List.of(obj("type", "flow", "userResource", mb(inPlan), "details", List.of(obj(
                        "feePolicyId", "90000001", "feePolicyName", "4G大王卡套餐-29元", "addUpItemName", "国内通用流量",
                        "total", mb(total), "use", mb(inPlan), "remain", mb(total.subtract(inPlan)),
                        "beforeTotal", mb(CARRY), "beforeUse", mb(carried), "beforeRemain", mb(CARRY.subtract(carried)),
                        "limited", "0", "viceCardlist", List.of(obj("viceCardflag", "1", "usernumber", a.mobile, "use", mb(inPlan)),
                                obj("viceCardflag", "0", "usernumber", a.vice, "use", mb(a.viceUsed))))))),
                "unshared", List.of(obj("type", "unsharedFlowList", "userResource", mb(a.directed), "details", List.of(obj(
                        "feePolicyId", "90000003", "feePolicyName", "腾讯视频定向流量", "addUpItemName", "定向流量",
                        "total", mb(DIRECTED), "use", mb(a.directed), "remain", mb(DIRECTED.subtract(a.directed).max(BigDecimal.ZERO)),
                        "limited", "0")))),
                "MlResources", List.of(obj("type", "MlFlowdetailsList", "userResource", mb(free), "details", List.of(
                        obj("feePolicyId", "51000001", "feePolicyName", "联通APP免流", "use", mb(a.free1)),
                        obj("feePolicyId", "51000002", "feePolicyName", "腾讯系应用免流", "use", mb(a.free2))))),
                "rzbAllUse", "0",
                "exceedFlow", mb(exceed),
                "viceCardLits", List.of(obj("secretNumber", a.viceSecret)));
        if (exceed.signum() > 0) {
            rq.put("TwResources", List.of(obj("type", "flow", "userResource", mb(exceed), "details", List.of(obj(
                    "feePolicyId", "90000004", "feePolicyName", "套餐外国内流量", "addUpItemName", "国内流量",
                    "total", "0.00", "use", mb(exceed), "remain", "0.00", "xexceedvalue", mb(exceed), "limited", "1")))));
        }
        return json(rq);
    }

    static String mb(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String hex(int bytes) {
        final byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        final StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static Map<String, Object> obj(Object... kv) {
        final Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object v) {
        final StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                sb.append(sb.length() == 0 ? "[" : ",").append(json(o));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return '"' + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
