package fun.lanvotro.server;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's API server, which cannot be had: a small HTTP server on 127.0.0.1, at
 * the port of the JVM property server.api, that answers the calls of lib.Connector from a small
 * seed (villages, a population register of NIKs, a few accounts, one of them disabled) and from
 * what was sent. As the real backend does, it writes quiz answers and winners and duel questions
 * into Firebase, here the in-memory stand-in in this JVM, and counts duel results, which with
 * the quiz prizes make the leaderboard. An SMS is a line on standard output; kode() tells the code
 * last sent to a phone.
 */
public class ApiServer {
    private static HttpServer http;
    private static final Random random = new Random();

    private static final String[][] DESA = {
            {"1", "Sukamaju", "Cibeunying", "Bandung"},
            {"2", "Sukajadi", "Cibeunying", "Bandung"},
            {"3", "Cipaganti", "Coblong", "Bandung"},
            {"4", "Gondangdia", "Menteng", "Jakarta Pusat"}};

    /** The population register: NIK, name, village. */
    private static final String[][] PENDUDUK = {
            {"3273010101900001", "Budi Santoso", "1"},
            {"3273010101900002", "Siti Aminah", "1"},
            {"3273010101900003", "Joko Susilo", "2"},
            {"3273010101900004", "Andi Wijaya", "2"},
            {"3273010101900005", "Rudi Hartono", "3"},
            {"3273010101900006", "Rina Marlina", "3"},
            {"3173010101900007", "Dewi Lestari", "4"}};

    /** Duel questions and their answers. */
    private static final String[][] SOAL = {
            {"Ibu kota provinsi Jawa Barat?", "Bandung"},
            {"5 x 7 = ?", "35"},
            {"Planet terbesar di tata surya?", "Jupiter"},
            {"Lambang sila pertama Pancasila?", "Bintang"},
            {"Pulau terbesar di Indonesia?", "Papua"},
            {"12 + 30 = ?", "42"},
            {"Mata uang Indonesia?", "Rupiah"},
            {"Danau terbesar di Indonesia?", "Toba"}};

    static class Akun {
        String nik, username, password, desa, token;
        String clientid = UUID.randomUUID().toString(), clientsecret = UUID.randomUUID().toString();
        boolean aktif = true;
        long menang, seri, kalah, poin;

        Akun(String nik, String username, String password, String desa) {
            this.nik = nik;
            this.username = username;
            this.password = password;
            this.desa = desa;
        }
    }

    /** A registration waiting for its SMS code. */
    static class Daftar {
        String hp, desa, kode;
    }

    /** How far the server's clock runs from this machine's. */
    private static long offset;
    /** A quiz of today: its prize, its answer, and once someone answers right, the winner. */
    static class Kuis {
        long hadiah;
        String jawaban, winner;
    }

    private static List<Akun> akun;
    private static Map<String, Daftar> daftar;
    private static Map<String, String> sms;
    private static Map<String, Kuis> kuis;
    /** The duel rooms that have their questions, and those whose result is counted. */
    private static Set<String> bersoal, dihitung;

    /**
     * As the real backend does, sees every duel run: a run with both players gets five questions
     * under duel/soal, and once both scores are in, the win, draw or loss is counted.
     */
    private static final ValueEventListener duel = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot runs) {
            synchronized (ApiServer.class) {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("duel");
                for (DataSnapshot room : runs.getChildren()) {
                    if (!(room.getValue() instanceof Map)) continue;
                    Map<?, ?> run = (Map<?, ?>) room.getValue();
                    if (run.get("p2") != null && bersoal.add(room.getKey())) {
                        List<String[]> soal = new ArrayList<>(Arrays.asList(SOAL));
                        Collections.shuffle(soal, random);
                        Map<String, Object> lima = new HashMap<>();
                        for (int i = 0; i < 5; i++) {
                            Map<String, Object> row = new HashMap<>();
                            row.put("soal", soal.get(i)[0]);
                            row.put("jawaban", soal.get(i)[1]);
                            lima.put(String.valueOf(i + 1), row);
                        }
                        ref.child("soal").child(room.getKey()).setValue(lima);
                    }
                    if (run.get("s1") != null && run.get("s2") != null && dihitung.add(room.getKey())) {
                        long s1 = Long.parseLong(run.get("s1").toString()), s2 = Long.parseLong(run.get("s2").toString());
                        hasil(pemain(run.get("p1")), Long.compare(s1, s2));
                        hasil(pemain(run.get("p2")), Long.compare(s2, s1));
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * Listens once per JVM, and starts the data afresh from the seed at every call. Duel runs are
     * watched in the Firebase of the app that is running, if one is.
     */
    public static synchronized void start() throws IOException {
        akun = new ArrayList<>();
        daftar = new HashMap<>();
        sms = new HashMap<>();
        kuis = new HashMap<>();
        bersoal = new HashSet<>();
        dihitung = new HashSet<>();
        akun.add(akun("3273010101900001", "budi", 5, 1, 2, 16));
        akun.add(akun("3273010101900002", "siti", 7, 0, 1, 21));
        akun.add(akun("3273010101900003", "joko", 2, 2, 2, 8));
        Akun andi = akun("3273010101900004", "andi", 0, 0, 0, 0);
        andi.aktif = false;
        akun.add(andi);
        akun.add(akun("3273010101900005", "rudi", 1, 0, 5, 3));
        akun.add(akun("3173010101900007", "dewi", 3, 1, 0, 10));

        if (http == null) {
            URI api = URI.create(System.getProperty("server.api"));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
            http.createContext(api.getPath(), new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    JSONObject reply;
                    try {
                        reply = answer(path.substring(path.lastIndexOf('/') + 1), form(read(exchange.getRequestBody())));
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = status(0, null);
                    }
                    byte[] body = reply.toString().getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            http.start();
        }
        if (FirebaseApp.getInstance() != null) {
            DatabaseReference runs = FirebaseDatabase.getInstance().getReference().child("duel").child("run");
            runs.removeEventListener(duel);
            runs.addValueEventListener(duel);
        }
    }

    /**
     * Sets the server's clock, which then runs on from there; the seed keeps it. Tests use it to
     * tell the server's time from the device's, and to keep a quiz within one day.
     */
    public static synchronized void setTime(long millis) {
        offset = millis - System.currentTimeMillis();
    }

    /**
     * The game master's call, not the app's: schedules a quiz for the server's today from mulai to
     * selesai (HH:mm:ss, GMT+8) and publishes its question; the answer stays with the server.
     */
    public static synchronized String jadwal(String mulai, String selesai, long hadiah, String soal, String jawaban) {
        String id = String.valueOf(kuis.size() + 1);
        Map<String, Object> jadwal = new HashMap<>();
        jadwal.put("mulai", mulai);
        jadwal.put("selesai", selesai);
        jadwal.put("hadiah", hadiah);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("kuis");
        ref.child("jadwal").child(now("yyyy-MM-dd")).child(id).setValue(jadwal);
        ref.child("soal").child(id).setValue(soal);
        Kuis k = new Kuis();
        k.hadiah = hadiah;
        k.jawaban = jawaban;
        kuis.put(id, k);
        return id;
    }

    /** The verification code last sent by SMS to this phone number. */
    public static synchronized String kode(String hp) {
        return sms.get(hp);
    }

    private static Akun akun(String nik, String username, long menang, long seri, long kalah, long poin) {
        Akun a = new Akun(nik, username, "rahasia", penduduk(nik)[2]);
        a.menang = menang;
        a.seri = seri;
        a.kalah = kalah;
        a.poin = poin;
        return a;
    }

    private static synchronized JSONObject answer(String name, Map<String, String> p) throws JSONException {
        Akun me = null;
        for (Akun a : akun) if (a.token != null && a.token.equals(p.get("akun_token"))) me = a;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        Kuis k = kuis.get(p.get("id"));

        switch (name) {
            case "ntp":
                return status(1, System.currentTimeMillis() + offset);
            case "login":
                for (Akun a : akun) {
                    if (a.username.equals(p.get("username")) && a.password.equals(p.get("password"))) {
                        if (!a.aktif) return status(3, null);
                        a.token = UUID.randomUUID().toString();
                        String[] desa = desa(a.desa);
                        return status(1, new JSONObject()
                                .put("akun_nik", Long.parseLong(a.nik))
                                .put("akun_nama", a.username)
                                .put("akun_desa", Long.parseLong(a.desa))
                                .put("akun_desa_nama", desa[1])
                                .put("akun_kecamatan_nama", desa[2])
                                .put("akun_kota_nama", desa[3])
                                .put("akun_tanggal", now("yyyy-MM-dd"))
                                .put("akun_token", a.token)
                                .put("akun_clientid", a.clientid)
                                .put("akun_clientsecret", a.clientsecret));
                    }
                }
                return status(2, null);
            case "reg_nik":
            case "reg_manual":
                String nik = p.get("nik");
                for (Akun a : akun) if (a.nik.equals(nik)) return status(2, null);
                Daftar d = new Daftar();
                if (name.equals("reg_nik")) {
                    if (penduduk(nik) == null) return status(3, null);
                    d.desa = penduduk(nik)[2];
                } else {
                    for (String[] desa : DESA) if (desa[1].equalsIgnoreCase(p.get("desa"))) d.desa = desa[0];
                    if (d.desa == null) return status(3, null);
                }
                d.hp = p.get("hp");
                d.kode = String.format("%04d", random.nextInt(10000));
                daftar.put(nik, d);
                sms.put(d.hp, d.kode);
                System.out.println("SMS to " + d.hp + ": kode verifikasi " + d.kode);
                return status(1, null);
            case "getDesa":
                JSONArray list = new JSONArray();
                for (String[] desa : DESA) list.put(new JSONObject().put("desa_id", desa[0]).put("desa_nama", desa[1]));
                return status(1, list);
            case "reg_verifikasi":
                d = daftar.get(p.get("nik"));
                if (d == null || !d.kode.equals(p.get("kode"))) return status(2, null);
                for (Akun a : akun) if (a.username.equalsIgnoreCase(p.get("username"))) return status(3, null);
                akun.add(new Akun(p.get("nik"), p.get("username"), p.get("password"), d.desa));
                daftar.remove(p.get("nik"));
                return status(1, null);
            case "setKuis":
                if (me == null || k == null) return status(2, null);
                Map<String, Object> row = new HashMap<>();
                row.put("usr", me.username);
                row.put("msg", p.get("jawaban"));
                row.put("time", now("HH:mm:ss"));
                row.put("scope", "0");
                ref.child("kuis").child("jawab").child(p.get("id")).push().setValue(row);
                // the first right answer wins the prize
                if (k.winner == null && k.jawaban.equalsIgnoreCase(p.get("jawaban").trim())) {
                    k.winner = "Pemenang: @" + me.username + " (" + desa(me.desa)[1] + ")";
                    me.poin += k.hadiah;
                    ref.child("kuis").child("winner").child(p.get("id")).setValue(k.winner);
                }
                return status(1, null);
            case "statistik":
                if (me == null) return status(2, null);
                // the accounts of the player's village, district and city, best points first
                JSONObject data = new JSONObject();
                String[] level = {"kelurahan", "kecamatan", "kota"};
                List<String> mine = Arrays.asList(desa(me.desa));
                for (int l = 0; l < level.length; l++) {
                    List<Akun> rank = new ArrayList<>();
                    for (Akun a : akun) {
                        if (a.aktif && Arrays.asList(desa(a.desa)).subList(l + 1, 4).equals(mine.subList(l + 1, 4))) rank.add(a);
                    }
                    Collections.sort(rank, new Comparator<Akun>() {
                        @Override
                        public int compare(Akun a, Akun b) {
                            return a.poin != b.poin ? Long.compare(b.poin, a.poin) : a.username.compareTo(b.username);
                        }
                    });
                    JSONArray rows = new JSONArray();
                    for (Akun a : rank) rows.put(baris(a));
                    data.put(level[l], rows);
                    data.put("m" + level[l], baris(me).put("rank", rank.indexOf(me) + 1));
                }
                return status(1, data);
            case "getKuisWinner":
                return k == null || k.winner == null ? status(2, null) : status(1, k.winner);
        }
        return status(0, null);
    }

    private static JSONObject baris(Akun a) throws JSONException {
        return new JSONObject().put("nama", a.username).put("menang", a.menang).put("seri", a.seri)
                .put("kalah", a.kalah).put("poin", a.poin);
    }

    private static Akun pemain(Object username) {
        for (Akun a : akun) if (a.username.equals(username)) return a;
        return null;
    }

    /** A win is worth 3 points and a draw 1. */
    private static void hasil(Akun a, int result) {
        if (a == null) return;
        if (result > 0) {
            a.menang++;
            a.poin += 3;
        } else if (result == 0) {
            a.seri++;
            a.poin += 1;
        } else {
            a.kalah++;
        }
    }

    private static String[] penduduk(String nik) {
        for (String[] row : PENDUDUK) if (row[0].equals(nik)) return row;
        return null;
    }

    private static String[] desa(String id) {
        for (String[] desa : DESA) if (desa[0].equals(id)) return desa;
        return null;
    }

    /** The server's wall clock, GMT+8. */
    static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(System.currentTimeMillis() + offset));
    }

    private static JSONObject status(int status, Object data) {
        try {
            return new JSONObject().put("status", status).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
