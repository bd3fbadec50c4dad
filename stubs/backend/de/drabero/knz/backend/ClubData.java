// Stand-in for the club's backend (its database and the logic behind get.php, login.php, public.php
// and analytics.php), which can't be had here: the seed from seed.json kept in memory, changed by
// the app's calls, and each answer computed from it.
package de.drabero.knz.backend;

import de.drabero.knz.backend.ClubBackend.Fail;
import de.drabero.knz.backend.ClubBackend.Params;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClubData {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH.mm");
    private static final String[][] KONTAKTDATEN = {{"anrede", "anrede"}, {"anrede_akademisch", "anrede_akademisch"},
            {"vorname", "vorname"}, {"nachname", "nachname"}, {"geburtsdatum", "geburtsdatum"}, {"adresse", "adresse"},
            {"plz", "plz"}, {"ort", "ort"}, {"telefon", "telefon"}, {"mobil", "mobil"}, {"email", "email"}};
    private static final String[][] BERUFLICH = {{"beruf", "beruf"}, {"firma", "firma"}, {"branche", "branche"},
            {"adresse", "firma_adresse"}, {"plz", "firma_plz"}, {"ort", "firma_ort"}, {"telefon", "firma_telefon"},
            {"mobil", "firma_mobil"}, {"email", "firma_email"}, {"internetseite", "firma_internetseite"}};
    private static final String[][] KONTODATEN = {{"konto_bank", "konto_bank"}, {"konto_inhaber", "konto_inhaber"},
            {"konto_nummer", "konto_nummer"}, {"konto_blz", "konto_blz"}, {"konto_iban", "konto_iban"},
            {"konto_bic", "konto_bic"}, {"konto_zahlungsmethode", "konto_zahlungsmethode"}};
    private static final String[][] DATENFREIGABE = {{"privacy_image", "profile_image_visible"},
            {"privacy_contact", "profile_contact_visible"}, {"privacy_address", "profile_address_visible"},
            {"privacy_work", "profile_work_visible"}};
    private static final String[] DETAIL_FIELDS = {"vorname", "nachname", "foto", "anrede", "anrede_akademisch",
            "geburtsdatum", "adresse", "plz", "ort", "telefon", "mobil", "email", "beruf", "firma", "firma_adresse",
            "firma_plz", "firma_ort", "firma_telefon", "firma_mobil", "firma_email", "firma_internetseite", "konto_bank",
            "konto_inhaber", "konto_nummer", "konto_blz", "konto_iban", "konto_bic", "profile_image_visible",
            "profile_contact_visible", "profile_address_visible", "profile_work_visible"};

    private final String saltBefore, saltAfter, baseUrl;
    private final JSONArray members, groups, functions, ranks, sectors, news, events, dates, messages;
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JSONObject> activities = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** Uploaded pictures by path (cdn/mitglieder/…). */
    final Map<String, byte[]> uploads = new HashMap<>();
    /** Paths of the files the seed names; the server draws them on request. */
    final Set<String> files = new HashSet<>();

    ClubData(String saltBefore, String saltAfter, String baseUrl) throws IOException, JSONException {
        this.saltBefore = saltBefore;
        this.saltAfter = saltAfter;
        this.baseUrl = baseUrl;
        JSONObject seed;
        try (InputStream in = ClubBackend.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not on the class path");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        members = seed.getJSONArray("mitglieder");
        groups = seed.getJSONArray("gruppen");
        functions = seed.getJSONArray("funktionen");
        ranks = seed.getJSONArray("dienstgrade");
        sectors = seed.getJSONArray("branchen");
        news = seed.getJSONArray("aktuelles");
        events = seed.getJSONArray("veranstaltungen");
        dates = seed.getJSONArray("termine");
        messages = seed.getJSONArray("mitteilungen");
        for (JSONObject m : all(members)) {
            String password = (String) m.remove("passwort");
            m.put("passwort_hash", password == null ? "" : hash(password));
            addFile("cdn/mitglieder/", m.getString("foto"));
        }
        for (JSONObject n : all(news)) {
            addFile("cdn/aktuelles/", n.getString("bild"));
            JSONArray gallery = n.optJSONArray("galerie");
            for (int i = 0; gallery != null && i < gallery.length(); i++) {
                addFile("cdn/aktuelles/" + n.getString("ordner") + "/", gallery.getString(i));
                addFile("cdn/aktuelles/" + n.getString("ordner") + "/thumbs/thumb_", gallery.getString(i));
            }
        }
        for (JSONObject e : all(events)) addFile("cdn/veranstaltungen/", e.getString("bild"));
        for (JSONObject m : all(messages)) addFile("cdn/mitteilungen/", m.getString("bild"));
        files.add("img/base/video_placeholder_app.jpg");
    }

    private void addFile(String folder, String name) {
        if (!name.isEmpty()) files.add(folder + name);
    }

    /** The member number of the member with this id, or null. */
    String memberNumber(String id) {
        JSONObject m = byId(members, id);
        return m == null ? null : m.optString("mitgliedsnummer");
    }

    List<JSONObject> activities() {
        return activities;
    }

    String pushToken(String id) {
        JSONObject m = byId(members, id);
        return m == null ? null : m.optString("push_token", null);
    }

    Object call(String script, Params p) throws JSONException {
        String type = p.get("type");
        switch (script) {
            case "login.php":
                return login(type, p);
            case "analytics.php":
                if (!type.equals("set_activity")) break;
                JSONObject record = new JSONObject();
                for (Map.Entry<String, List<String>> e : p.values.entrySet()) {
                    if (!e.getKey().equals("api_key")) record.put(e.getKey(), e.getValue().get(0));
                }
                record.put("remote_ip", p.remote);
                activities.add(record);
                return arr("activity saved", String.valueOf(activities.size()));
            case "public.php":
                switch (type) {
                    case "dashboard_public": return dashboard(null);
                    case "hoehepunkte": return listOrItem(news, p.get("item"), this::newsRow, true);
                    case "events": return listOrItem(events, p.get("item"), this::eventRow, false);
                    case "members_public": return membersPublic(p.list("filter"));
                    default: break;
                }
                break;
            case "get.php":
                String me = sessions.get(p.get("session"));
                if (me == null) throw new Fail(401, "Sitzung ungültig oder abgelaufen");
                return member(type, p, me, byId(members, me));
            default:
                break;
        }
        throw new Fail(400, "Unbekannter Aufruf: " + script + " type=" + type);
    }

    private Object login(String type, Params p) throws JSONException {
        JSONObject m = null;
        for (JSONObject x : all(members)) {
            if (x.getString("email").equalsIgnoreCase(p.get("email").trim())) m = x;
        }
        if (type.equals("profile_login")) {
            if (m == null || !m.getString("passwort_hash").equalsIgnoreCase(p.get("password"))) return arr("wrong password");
            byte[] token = new byte[16];
            random.nextBytes(token);
            String session = hex(token);
            sessions.put(session, m.getString("id"));
            return arr(m.getString("id"), session);
        }
        if (type.equals("profile_reset_password")) {
            if (m == null) return arr("wrong email");
            String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 10; i++) password.append(chars.charAt(random.nextInt(chars.length())));
            m.put("passwort_hash", hash(password.toString()));
            // No mail is sent here, and the new password appears only on standard output.
            System.out.println("mail to " + m.getString("email") + ": new password " + password);
            return arr("password sent");
        }
        throw new Fail(400, "Unbekannter Aufruf: login.php type=" + type);
    }

    private Object member(String type, Params p, String me, JSONObject m) throws JSONException {
        boolean own = me.equals(p.get("user_id"));
        switch (type) {
            case "profile_get":
                if (!own) throw new Fail(401, "Sitzung gehört nicht zu diesem Mitglied");
                m.put("push_token", p.get("push_token"));
                m.put("device_os", p.get("device_os"));
                JSONArray rows = new JSONArray();
                for (String f : strings(m.getJSONArray("funktionen"))) rows.put(arr(f, title(functions, f)));
                return new JSONObject().put("user_id", me).put("vorname", m.getString("vorname"))
                        .put("nachname", m.getString("nachname")).put("funktion", rows);
            case "profile_logout":
                sessions.remove(p.get("session"));
                return arr("logged out");
            case "profile_edit_password":
                if (!own || !m.getString("passwort_hash").equalsIgnoreCase(p.get("password_current"))) {
                    return arr("wrong user_id or password");
                }
                m.put("passwort_hash", p.get("password").toLowerCase());
                return arr("password changed");
            case "profile_detail_get":
                return own ? profileDetail(m) : arr("wrong user_id");
            case "profile_edit_kontaktdaten": return edit(m, own, p, KONTAKTDATEN);
            case "profile_edit_beruflich": return edit(m, own, p, BERUFLICH);
            case "profile_edit_kontodaten": return edit(m, own, p, KONTODATEN);
            case "profile_edit_datenfreigabe": return edit(m, own, p, DATENFREIGABE);
            case "profile_edit_picture":
                if (!own) return arr("wrong user_id");
                byte[] image = Base64.getMimeDecoder().decode(p.get("image"));
                if (image.length == 0) return arr("no image");
                String file = "upload_" + me + "_" + (uploads.size() + 1) + ".jpg";
                uploads.put("cdn/mitglieder/" + file, image);
                m.put("foto", file);
                return arr("picture saved");
            case "profile_get_gruppen": return groups;
            case "profile_get_funktionen": return functions;
            case "profile_get_dienstgrade": return ranks;
            case "profile_get_branchen": return sectors;
            case "members": return members(p);
            case "member": return memberDetail(byId(members, p.get("item")));
            case "birthdays": return birthdays(p.get("range_from"), p.get("range_to"), false);
            case "dashboard": return dashboard(me);
            case "hoehepunkte": return listOrItem(news, p.get("item"), this::newsRow, true);
            case "events": return listOrItem(events, p.get("item"), this::eventRow, false);
            case "calendar": return listOrItem(dates, p.get("item"), d -> dateRow(d, me), false);
            case "performances":
                JSONArray performances = new JSONArray();
                for (JSONObject d : byTime(dates, false)) {
                    if (d.optBoolean("auftritt")) performances.put(dateRow(d, me));
                }
                return orNothing(performances);
            case "calendar_confirm":
            case "calendar_revoke":
            case "calendar_cancel":
            case "calendar_cancel_revoke":
                return confirmation(type, p, me);
            case "push_messages": return listOrItem(messages, p.get("item"), this::messageRow, true);
            default:
                throw new Fail(400, "Unbekannter Aufruf: get.php type=" + type);
        }
    }

    private JSONArray edit(JSONObject m, boolean own, Params p, String[][] fields) throws JSONException {
        if (!own) return arr("wrong user_id");
        for (String[] f : fields) {
            if (p.has(f[0])) m.put(f[1], p.get(f[0]).trim());
        }
        return arr("data saved");
    }

    private JSONObject profileDetail(JSONObject m) throws JSONException {
        JSONObject o = new JSONObject().put("user_id", m.getString("id"));
        for (String f : DETAIL_FIELDS) o.put(f, m.optString(f));
        o.put("branche", title(sectors, m.optString("branche")));
        o.put("funktion", titles(functions, m.getJSONArray("funktionen")).toString());
        return o;
    }

    // ---- members ----

    private JSONArray members(Params p) throws JSONException {
        String[] words = p.get("search").trim().toLowerCase().split("\\s+");
        JSONArray rows = new JSONArray();
        for (JSONObject m : sortedMembers()) {
            String name = (m.getString("vorname") + " " + m.getString("nachname")).toLowerCase();
            boolean match = true;
            for (String w : words) match &= name.contains(w);
            match &= anyOf(p.list("filter_gruppe"), strings(m.getJSONArray("gruppen")));
            match &= anyOf(p.list("filter_funktion"), strings(m.getJSONArray("funktionen")));
            match &= anyOf(p.list("filter_dienstgrad"), List.of(m.optString("dienstgrad")));
            match &= anyOf(p.list("filter_branche"), List.of(m.optString("branche")));
            if (match) rows.put(memberRow(m));
        }
        return orNothing(rows);
    }

    private JSONArray membersPublic(List<String> filter) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject m : sortedMembers()) {
            List<String> in = strings(m.getJSONArray("gruppen"));
            if (!filter.isEmpty() && anyOf(filter, in)) rows.put(memberRow(m));
        }
        return orNothing(rows);
    }

    /** An empty filter lets everything through; otherwise one of its values must be present. */
    private static boolean anyOf(List<String> filter, List<String> present) {
        if (filter.isEmpty()) return true;
        for (String f : filter) {
            if (present.contains(f)) return true;
        }
        return false;
    }

    private List<JSONObject> sortedMembers() throws JSONException {
        List<JSONObject> list = all(members);
        list.sort(Comparator.comparing((JSONObject m) -> m.optString("nachname")).thenComparing(m -> m.optString("vorname")));
        return list;
    }

    private JSONArray memberRow(JSONObject m) throws JSONException {
        return arr(m.getString("id"), m.getString("anrede"), m.getString("vorname"), m.getString("nachname"), "",
                foto(m), titles(groups, m.getJSONArray("gruppen")));
    }

    private static String foto(JSONObject m) {
        return m.optString("profile_image_visible").equals("1") ? m.optString("foto") : "";
    }

    private JSONArray memberDetail(JSONObject m) throws JSONException {
        if (m == null) return arr("nothing found");
        JSONArray rows = new JSONArray();
        String vorname = m.getString("vorname"), nachname = m.getString("nachname");
        String name = (m.optString("anrede_akademisch") + " " + vorname + " " + nachname).trim();
        String shortName = (vorname.isEmpty() ? "" : vorname.substring(0, 1)) + (nachname.isEmpty() ? "" : nachname.substring(0, 1));
        rows.put(arr("profile", name, foto(m), m.getString("anrede"), titles(groups, m.getJSONArray("gruppen")), shortName));
        section(rows, "Verein",
                detail("Funktion", String.join(", ", strings(titles(functions, m.getJSONArray("funktionen"))))),
                detail("Dienstgrad", title(ranks, m.optString("dienstgrad"))),
                detail("Geburtstag", birthdayText(m)));
        if (m.optString("profile_contact_visible").equals("1")) {
            section(rows, "Kontakt", action("Telefon", m.optString("telefon"), "phone"),
                    action("Mobil", m.optString("mobil"), "phone"), action("E-Mail", m.optString("email"), "email"));
        }
        if (m.optString("profile_address_visible").equals("1")) {
            section(rows, "Adresse", detail("Straße", m.optString("adresse")),
                    detail("PLZ / Ort", (m.optString("plz") + " " + m.optString("ort")).trim()));
        }
        if (m.optString("profile_work_visible").equals("1")) {
            String web = m.optString("firma_internetseite");
            if (!web.isEmpty() && !web.contains("://")) web = "http://" + web;
            String address = (m.optString("firma_adresse") + ", " + m.optString("firma_plz") + " " + m.optString("firma_ort")).trim();
            section(rows, "Beruflich", detail("Beruf", m.optString("beruf")), detail("Firma", m.optString("firma")),
                    detail("Branche", title(sectors, m.optString("branche"))),
                    detail("Firmenadresse", address.replaceAll("^,\\s*|,\\s*$", "")),
                    action("Telefon", m.optString("firma_telefon"), "phone"),
                    action("Mobil", m.optString("firma_mobil"), "phone"),
                    action("E-Mail", m.optString("firma_email"), "email"), action("Internetseite", web, "web"));
        }
        return rows;
    }

    /** A heading and its rows; rows with an empty value and a heading with no rows are left out. */
    private static void section(JSONArray rows, String heading, JSONArray... items) throws JSONException {
        List<JSONArray> shown = new ArrayList<>();
        for (JSONArray item : items) {
            if (!item.getString(2).isEmpty()) shown.add(item);
        }
        if (shown.isEmpty()) return;
        rows.put(arr("group", heading));
        for (JSONArray item : shown) rows.put(item);
    }

    private static JSONArray detail(String title, String value) {
        return arr("detail", title, value);
    }

    private static JSONArray action(String title, String value, String kind) {
        return arr("action", title, value, kind);
    }

    // ---- birthdays ----

    /** Members whose birthday lies from..to (dd.MM, inclusive, over new year too); by default today and the 4 weeks after. */
    private JSONArray birthdays(String from, String to, boolean dashboard) throws JSONException {
        LocalDate today = LocalDate.now();
        MonthDay start = parseDayMonth(from);
        if (start == null) start = MonthDay.from(today);
        MonthDay end = parseDayMonth(to);
        if (end == null) end = MonthDay.from(start.atYear(2000).plusWeeks(4));
        int first = start.atYear(2000).getDayOfYear(), span = Math.floorMod(end.atYear(2000).getDayOfYear() - first, 366);
        List<Object[]> found = new ArrayList<>();
        for (JSONObject m : all(members)) {
            LocalDate born = parseDay(m.optString("geburtsdatum"));
            if (born == null) continue;
            int offset = Math.floorMod(MonthDay.from(born).atYear(2000).getDayOfYear() - first, 366);
            if (offset <= span) found.add(new Object[]{offset, m, born});
        }
        found.sort(Comparator.comparingInt(o -> (Integer) o[0]));
        JSONArray rows = new JSONArray();
        for (Object[] f : found) {
            JSONObject m = (JSONObject) f[1];
            LocalDate born = (LocalDate) f[2];
            LocalDate next = MonthDay.from(born).atYear(today.getYear());
            if (next.isBefore(today)) next = MonthDay.from(born).atYear(today.getYear() + 1);
            String day = String.format("%02d.%02d.", born.getDayOfMonth(), born.getMonthValue());
            String age = "wird " + (next.getYear() - born.getYear());
            JSONArray groupNames = titles(groups, m.getJSONArray("gruppen"));
            String name = m.getString("vorname") + " " + m.getString("nachname");
            rows.put(dashboard ? arr("geburtstag", m.getString("id"), name, foto(m), day, age, groupNames)
                    : arr(m.getString("id"), m.getString("vorname"), m.getString("nachname"), "", foto(m), groupNames, day, age));
        }
        return dashboard ? rows : orNothing(rows);
    }

    private static String birthdayText(JSONObject m) {
        LocalDate born = parseDay(m.optString("geburtsdatum"));
        return born == null ? "" : String.format("%02d.%02d.", born.getDayOfMonth(), born.getMonthValue());
    }

    private static MonthDay parseDayMonth(String text) {
        String[] parts = text.trim().split("\\.");
        try {
            return parts.length >= 2 ? MonthDay.of(Integer.parseInt(parts[1]), Integer.parseInt(parts[0])) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- overview ----

    private JSONArray dashboard(String me) throws JSONException {
        JSONArray rows = new JSONArray();
        List<JSONObject> newest = byTime(news, true);
        if (newest.isEmpty()) {
            rows.put(arr("top_group", "nothing found"));
        } else {
            JSONObject n = newest.get(0);
            rows.put(arr("top_group", n.getString("id"), n.getString("ordner"), n.getString("titel"), n.getString("bild"),
                    n.getString("text"), n.getString("datum")));
        }
        rows.put(arr("group_veranstaltungen", "Alle Veranstaltungen"));
        int count = 0;
        for (JSONObject e : upcoming(events)) {
            if (count++ < 3) rows.put(arr("veranstaltung", e.getString("id"), e.getString("titel"), e.getString("beschreibung"),
                    e.getString("adresse"), e.getString("datum"), e.getString("zeit") + " Uhr", e.getString("bild")));
        }
        if (count == 0) rows.put(arr("veranstaltung", "nothing found"));
        if (me == null) return rows;

        rows.put(arr("group_geburtstage", "Alle Geburtstage"));
        JSONArray birthdays = birthdays("", "", true);
        for (int i = 0; i < birthdays.length(); i++) rows.put(birthdays.get(i));
        if (birthdays.length() == 0) rows.put(arr("geburtstag", "nothing found"));

        rows.put(arr("group_termine", "Alle Termine"));
        count = 0;
        for (JSONObject d : upcoming(dates)) {
            if (count++ < 3) rows.put(arr("termin", d.getString("id"), d.getString("titel"), d.getString("beschreibung"),
                    d.getString("adresse"), d.getString("datum"), d.getString("zeit") + " Uhr"));
        }
        if (count == 0) rows.put(arr("termin", "nothing found"));

        rows.put(arr("group_mitteilungen", "Alle Mitteilungen"));
        count = 0;
        for (JSONObject msg : byTime(messages, true)) {
            if (count++ < 3) rows.put(arr("mitteilung", msg.getString("id"), msg.getString("titel"), msg.getString("text"), msg.getString("zeit")));
        }
        if (count == 0) rows.put(arr("mitteilung", "nothing found"));
        return rows;
    }

    private List<JSONObject> upcoming(JSONArray list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : byTime(list, false)) {
            if (!time(o).toLocalDate().isBefore(LocalDate.now())) out.add(o);
        }
        return out;
    }

    // ---- news, events, dates, messages ----

    private interface Row {
        JSONArray of(JSONObject o) throws JSONException;
    }

    private JSONArray listOrItem(JSONArray list, String item, Row row, boolean newestFirst) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject o : byTime(list, newestFirst)) {
            if (item.isEmpty() || o.getString("id").equals(item)) rows.put(row.of(o));
        }
        return orNothing(rows);
    }

    private JSONArray newsRow(JSONObject n) throws JSONException {
        Object gallery = n.isNull("galerie") ? JSONObject.NULL : n.getJSONArray("galerie");
        return arr(n.getString("id"), n.getString("ordner"), n.getString("titel"), n.getString("bild"), n.getString("text"),
                gallery, n.getString("datum"));
    }

    private JSONArray eventRow(JSONObject e) throws JSONException {
        return arr(e.getString("id"), e.getString("titel"), e.getString("beschreibung"), e.getString("adresse"),
                e.getString("datum"), e.getString("zeit") + " Uhr", e.getString("einlass"), e.getString("preis"),
                e.getString("bild"), e.getString("shop"));
    }

    /** The detail row of a date, with index 10 also telling whether the member confirmed (as the performances list reads it). */
    private JSONArray dateRow(JSONObject d, String me) throws JSONException {
        JSONObject confirmed = d.getJSONObject("zusagen"), cancelled = d.getJSONObject("absagen");
        String type = d.getString("bestaetigung");
        JSONObject confirmation = new JSONObject().put("confirmable", type.isEmpty() ? "0" : "1").put("type", type)
                .put("confirmation_status", confirmed.has(me) ? "1" : "0")
                .put("confirmation_status_companions", String.valueOf(confirmed.optInt(me, 0)));
        JSONObject cancellation = new JSONObject().put("cancellation_status", cancelled.has(me) ? "1" : "0");
        return arr(d.getString("id"), d.getString("titel"), d.getString("beschreibung"), d.getString("adresse"),
                d.getString("datum"), d.getString("zeit") + " Uhr", "", "", confirmation, cancellation,
                confirmed.has(me) ? "1" : "0");
    }

    private JSONArray messageRow(JSONObject m) throws JSONException {
        String image = m.getString("bild");
        return arr(m.getString("id"), m.getString("titel"), m.getString("text"), m.getString("zeit"), "",
                image.isEmpty() ? "" : baseUrl + "cdn/mitteilungen/" + image);
    }

    private JSONArray confirmation(String type, Params p, String me) throws JSONException {
        JSONObject d = byId(dates, p.get("event"));
        if (d == null) return arr("nothing found");
        if (!me.equals(p.get("user"))) return arr("wrong user_id");
        JSONObject confirmed = d.getJSONObject("zusagen"), cancelled = d.getJSONObject("absagen");
        switch (type) {
            case "calendar_confirm":
                String kind = d.getString("bestaetigung");
                if (kind.isEmpty()) return arr("not confirmable");
                int companions;
                try {
                    companions = Math.max(0, Integer.parseInt(p.get("companions").trim()));
                } catch (NumberFormatException e) {
                    companions = 0;
                }
                companions = Math.min(companions, kind.equals("single") ? 0 : kind.equals("single_companion") ? 1 : 6);
                confirmed.put(me, companions);
                cancelled.remove(me);
                return arr("confirmed successfuly");
            case "calendar_revoke":
                confirmed.remove(me);
                return arr("revoked successfuly");
            case "calendar_cancel":
                cancelled.put(me, "1");
                confirmed.remove(me);
                return arr("cancelled successfuly");
            default:
                cancelled.remove(me);
                return arr("revoked successfuly");
        }
    }

    // ---- helpers ----

    /** Entries ordered by their date ("datum" + "zeit") or message time ("zeit" as yyyyMMddHHmm). */
    private static List<JSONObject> byTime(JSONArray list, boolean newestFirst) throws JSONException {
        List<JSONObject> out = all(list);
        Comparator<JSONObject> order = Comparator.comparing(ClubData::time);
        out.sort(newestFirst ? order.reversed() : order);
        return out;
    }

    private static LocalDateTime time(JSONObject o) {
        try {
            if (!o.has("datum")) return LocalDateTime.parse(o.optString("zeit"), DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
            return LocalDateTime.parse(o.optString("datum") + " " + o.optString("zeit", "00.00"), DAY_TIME);
        } catch (DateTimeParseException e) {
            LocalDate day = parseDay(o.optString("datum"));
            return day == null ? LocalDateTime.MIN : day.atStartOfDay();
        }
    }

    private static LocalDate parseDay(String text) {
        try {
            return LocalDate.parse(text.trim(), DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static List<JSONObject> all(JSONArray list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray list) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getString(i));
        return out;
    }

    private static JSONObject byId(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString("id").equals(id)) return o;
        }
        return null;
    }

    /** The title of a {"title","value"} entry by its value; "" for an empty or unknown value. */
    private static String title(JSONArray list, String value) {
        for (int i = 1; i < list.length() && !value.isEmpty(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString("value").equals(value)) return o.optString("title");
        }
        return "";
    }

    private static JSONArray titles(JSONArray list, JSONArray values) throws JSONException {
        JSONArray out = new JSONArray();
        for (String v : strings(values)) {
            String t = title(list, v);
            if (!t.isEmpty()) out.put(t);
        }
        return out;
    }

    private static JSONArray orNothing(JSONArray rows) {
        return rows.length() == 0 ? arr("nothing found") : rows;
    }

    private static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    private String hash(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return hex(md.digest((saltBefore + password + saltAfter).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}
