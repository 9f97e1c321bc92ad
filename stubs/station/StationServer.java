/*
 * Stand-in for the radio station's web server, which the app reads everything from and which
 * can't be reached here. It serves, on 127.0.0.1, what the app's parsers and loaders read: the
 * schedule feed, the listener alerts feed, the headlines RSS feed, the sign-in check, the
 * On Demand and per-user api/*.php calls, placeholder images, plain web pages and a few bytes of
 * audio for the live stream and the audio files. Its answers come from station-data.xml in this
 * folder; per-user playlists, bookmarks, favourites and recommendations are kept in memory.
 * res/values/strings.xml points every address of the app here.
 *
 * Start it in-process with StationServer.start(port), or from the project root with
 *   javac -d /tmp/station-classes stubs/station/*.java && java -cp /tmp/station-classes station.StationServer
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StationServer {
  public static final int PORT = 8642;
  public static final Path DATA_FILE = Paths.get("stubs", "station", "station-data.xml");

  /** Day names as the app's LiveSchedule keys them. */
  private static final String[] DAYS =
      {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  private static final DateTimeFormatter EXPIRATION_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private record Account(String id, String email, String password) {}

  private record Show(String id, String name, String alphaName, String shortName,
      String categoryId, String category, String hours, String description,
      boolean talkback, String email, String twitter, String facebook) {}

  /** One show on air from start to end, in minutes after midnight. */
  private record Slot(String showId, int start, int end) {}

  private record AudioFile(String id, String showId, boolean clip, String date, String title,
      String description, String longDescription, boolean featured) {}

  private record Alert(String id, int minutes, String message) {}

  private record Headline(String id, int minutesAgo, String title, String description) {}

  private record Page(String title, String text) {}

  private record Bookmark(String id, String time) {}

  private record Response(int status, String type, byte[] body) {}

  private static class UserState {
    final List<String> playlist = new ArrayList<>();
    final List<Bookmark> bookmarks = new ArrayList<>();
    final Set<String> favorites = new LinkedHashSet<>();
  }

  /** A request the server can't answer, sent back with its status and message. */
  private static class RequestError extends RuntimeException {
    final int status;

    RequestError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private final String _base;
  private final String _stationId;
  private final String _stationName;
  private final String _feedZone;
  private final ZoneId _zone;
  private final String _authKey;
  private final List<Account> _accounts = new ArrayList<>();
  private final Map<String, Show> _shows = new LinkedHashMap<>();
  private final Map<String, List<Slot>> _lineups = new HashMap<>();
  private final Map<String, AudioFile> _files = new LinkedHashMap<>();
  private final List<Alert> _alerts = new ArrayList<>();
  private final List<Headline> _headlines = new ArrayList<>();
  private final Map<String, Page> _pages = new HashMap<>();

  private final Map<String, UserState> _users = new HashMap<>();
  private final Map<String, Integer> _recommendations = new HashMap<>();
  private final Map<String, byte[]> _images = new HashMap<>();
  private int _nextBookmarkId = 1;
  private int _nextAccountId;

  /** Starts a server on 127.0.0.1 and the given port with fresh state. Stop it with stop(0). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    StationServer station =
        new StationServer("http://127.0.0.1:" + server.getAddress().getPort(), DATA_FILE);
    server.createContext("/", station::handle);
    server.setExecutor(Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "station-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(PORT);
    System.out.println("Station stand-in listening on http://127.0.0.1:" + PORT + "/");
  }

  private StationServer(String base, Path dataFile) throws IOException {
    _base = base;
    Document document;
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile());
    } catch (Exception e) {
      throw new IOException("Can't read " + dataFile, e);
    }
    Element station = document.getDocumentElement();
    _stationId = station.getAttribute("id");
    _stationName = station.getAttribute("name");
    _feedZone = station.getAttribute("feedZone");
    _zone = ZoneId.of(station.getAttribute("zoneId"));
    _authKey = station.getAttribute("authKey");

    for (Element e : elements(station, "account")) {
      _accounts.add(new Account(e.getAttribute("id"), e.getAttribute("email"),
          e.getAttribute("password")));
      _nextAccountId = Math.max(_nextAccountId, Integer.parseInt(e.getAttribute("id")) + 1);
    }
    for (Element e : elements(station, "show")) {
      _shows.put(e.getAttribute("id"), new Show(e.getAttribute("id"), e.getAttribute("name"),
          e.getAttribute("alphaName"), e.getAttribute("shortName"), e.getAttribute("categoryId"),
          e.getAttribute("category"), e.getAttribute("hours"), childText(e, "description"),
          "true".equals(e.getAttribute("talkback")), e.getAttribute("email"),
          e.getAttribute("twitter"), e.getAttribute("facebook")));
    }
    for (Element lineup : elements(station, "lineup")) {
      List<Slot> slots = new ArrayList<>();
      for (Element e : elements(lineup, "slot")) {
        slots.add(new Slot(e.getAttribute("show"), minutes(e.getAttribute("start")),
            minutes(e.getAttribute("end"))));
      }
      for (String day : lineup.getAttribute("days").split(" ")) {
        _lineups.put(day, slots);
      }
    }
    for (Element e : elements(station, "file")) {
      _files.put(e.getAttribute("id"), new AudioFile(e.getAttribute("id"),
          e.getAttribute("show"), "clip".equals(e.getAttribute("type")), e.getAttribute("date"),
          e.getAttribute("title"), childText(e, "description"), childText(e, "long"),
          "true".equals(e.getAttribute("featured"))));
    }
    for (Element e : elements(station, "alert")) {
      _alerts.add(new Alert(e.getAttribute("id"), Integer.parseInt(e.getAttribute("minutes")),
          e.getTextContent()));
    }
    for (Element e : elements(station, "headline")) {
      _headlines.add(new Headline(e.getAttribute("id"),
          Integer.parseInt(e.getAttribute("minutesAgo")), e.getAttribute("title"),
          e.getTextContent()));
    }
    for (Element e : elements(station, "page")) {
      _pages.put(e.getAttribute("path"), new Page(e.getAttribute("title"), e.getTextContent()));
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Response response;
    try {
      response = respond(exchange.getRequestURI().getPath(),
          query(exchange.getRequestURI().getRawQuery()));
    } catch (RequestError e) {
      response = new Response(e.status, "text/plain; charset=utf-8",
          (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
    }
    exchange.getResponseHeaders().set("Content-Type", response.type());
    if (response.status() == 303) {
      // A redirect's body is the address it sends the browser on to.
      exchange.getResponseHeaders().set("Location", new String(response.body(), StandardCharsets.UTF_8));
    }
    exchange.sendResponseHeaders(response.status(), response.body().length);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(response.body());
    }
  }

  private synchronized Response respond(String path, Map<String, String> params) {
    switch (path) {
      case "/schedule.xml":
        return xml(scheduleFeed());
      case "/alerts.xml":
        return xml(alertsFeed());
      case "/headlines.rss":
        return new Response(200, "application/rss+xml; charset=utf-8", utf8(headlinesFeed()));
      case "/auth/user.php":
        return new Response(200, "application/json; charset=utf-8", utf8(authorizeUser(params)));
      case "/account/new":
        return html(newAccountPage());
      case "/account/create":
        return createAccount(params);
      case "/account/created":
        return html(page("Account Created",
            "You can now sign in as " + params.getOrDefault("email", "") + "."));
      default:
        break;
    }
    if (path.startsWith("/api/")) {
      return api(path.substring("/api/".length()), params);
    }
    if (path.startsWith("/images/") && path.endsWith(".png")) {
      return new Response(200, "image/png", image(path));
    }
    if (path.startsWith("/audio/") && path.endsWith(".mp3")) {
      // The id is only looked up, so an unknown file answers 404; every known file gets the same
      // bytes from audio(), where the station's server sends each file's own recording.
      file(path.substring("/audio/".length(), path.length() - ".mp3".length()));
      return new Response(200, "audio/mpeg", audio());
    }
    if (path.startsWith("/live/")) {
      // Every path under /live/, the archive address with its at value included, gets the same
      // short body and the response ends, where a station's live stream keeps sending the
      // broadcast.
      return new Response(200, "audio/mpeg", audio());
    }
    if (path.startsWith("/listen/")) {
      return html(filePage(file(path.substring("/listen/".length()))));
    }
    if (path.startsWith("/news/")) {
      return html(headlinePage(path.substring("/news/".length())));
    }
    if (path.startsWith("/shows/")) {
      return html(showPage(path.substring("/shows/".length())));
    }
    Page page = _pages.get(path);
    if (page != null) {
      return html(page(page.title(), page.text()));
    }
    throw new RequestError(404, "Not found: " + path);
  }

  // ---------------------------------------------------------------- Schedule, alerts, headlines

  private String scheduleFeed() {
    StringBuilder out = xmlHeader();
    out.append("<schedule zone=\"").append(escape(_feedZone)).append("\">\n");
    for (String day : DAYS) {
      out.append("<day value=\"").append(day).append("\">\n");
      for (Slot slot : _lineups.getOrDefault(day, List.of())) {
        Show show = _shows.get(slot.showId());
        out.append("<show");
        attribute(out, "id", show.id());
        attribute(out, "name", show.name());
        attribute(out, "description", show.description());
        attribute(out, "graphic", showImage(show));
        attribute(out, "link", _base + "/shows/" + show.id());
        attribute(out, "start", clock(slot.start()));
        attribute(out, "end", clock(slot.end()));
        attribute(out, "startms", String.valueOf(slot.start() * 60000));
        attribute(out, "endms", String.valueOf(slot.end() * 60000));
        attribute(out, "talkback", show.talkback() ? "1" : "0");
        if (!show.email().isEmpty()) {
          attribute(out, "email", show.email());
        }
        if (!show.twitter().isEmpty()) {
          attribute(out, "twitter", _base + "/shows/" + show.id() + "/twitter");
        }
        if (!show.facebook().isEmpty()) {
          attribute(out, "facebook", _base + "/shows/" + show.id() + "/facebook");
        }
        out.append("/>\n");
      }
      out.append("</day>\n");
    }
    return out.append("</schedule>\n").toString();
  }

  /** Each alert expires its number of minutes after now, written in the schedule's zone. */
  private String alertsFeed() {
    ZonedDateTime now = ZonedDateTime.now(_zone);
    StringBuilder out = xmlHeader().append("<alerts>\n");
    for (Alert alert : _alerts) {
      out.append("<alert>");
      element(out, "id", alert.id());
      element(out, "alert", alert.message());
      element(out, "expiration", now.plusMinutes(alert.minutes()).format(EXPIRATION_FORMAT));
      out.append("</alert>\n");
    }
    return out.append("</alerts>\n").toString();
  }

  /** Newest first; each headline is dated its number of minutes before now. */
  private String headlinesFeed() {
    ZonedDateTime now = ZonedDateTime.now(_zone);
    List<Headline> headlines = new ArrayList<>(_headlines);
    headlines.sort(Comparator.comparingInt(Headline::minutesAgo));
    StringBuilder out = xmlHeader().append("<rss version=\"2.0\"><channel>\n");
    element(out, "title", _stationName + " Headlines");
    element(out, "link", _base + "/web/home");
    element(out, "description", "The latest headlines.");
    out.append("\n");
    for (Headline headline : headlines) {
      out.append("<item>");
      element(out, "title", headline.title());
      element(out, "link", _base + "/news/" + headline.id());
      element(out, "description", headline.description());
      element(out, "pubDate", now.minusMinutes(headline.minutesAgo())
          .format(DateTimeFormatter.RFC_1123_DATE_TIME));
      out.append("</item>\n");
    }
    return out.append("</channel></rss>\n").toString();
  }

  // ---------------------------------------------------------------- Accounts

  private String authorizeUser(Map<String, String> params) {
    boolean keyValid = _authKey.equals(params.get("auth_key"));
    Account account = findAccount(params.get("user"));
    boolean loginValid = account != null && account.password().equals(params.get("password"));
    String json = "{\"auth_key\":" + keyValid + ",\"loginValid\":" + loginValid;
    if (keyValid && loginValid) {
      json += ",\"id\":\"" + account.id() + "\"";
    }
    return json + "}\n";
  }

  private Account findAccount(String email) {
    for (Account account : _accounts) {
      if (account.email().equalsIgnoreCase(email)) {
        return account;
      }
    }
    return null;
  }

  private String newAccountPage() {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>New Account</title></head>"
        + "<body><h1>New Account</h1><form method=\"get\" action=\"/account/create\">"
        + "<p><label>Email address <input type=\"email\" name=\"email\"></label></p>"
        + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
        + "<p><input type=\"submit\" value=\"Create Account\"></p></form></body></html>\n";
  }

  /**
   * The new-account form's target. A refusal shows here; a created account goes on to
   * /account/created, the address the app's browser closes on.
   */
  private Response createAccount(Map<String, String> params) {
    String email = params.getOrDefault("email", "");
    String password = params.getOrDefault("password", "");
    if (email.isEmpty() || password.isEmpty()) {
      return html(page("Account Not Created", "Enter both an email address and a password."));
    }
    if (findAccount(email) != null) {
      return html(page("Account Not Created", "There is already an account for " + email + "."));
    }
    _accounts.add(new Account(String.valueOf(_nextAccountId++), email, password));
    return new Response(303, "text/plain; charset=utf-8",
        utf8("/account/created?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)));
  }

  // ---------------------------------------------------------------- api/*.php

  private Response api(String call, Map<String, String> params) {
    String user = params.get("user");
    switch (call) {
      case "ondemand_features.php":
        return xml(filesFeed(features(), user));
      case "ondemand_shows.php":
        return xml(showsFeed(user));
      case "ondemand_show_audio.php":
        return xml(filesFeed(showFiles(required(params, "show"), false), user));
      case "ondemand_show_clips.php":
        return xml(filesFeed(showFiles(required(params, "show"), true), user));
      case "ondemand_highlights.php":
        return xml(filesFeed(newestFirst(AudioFile::clip), user));
      case "ondemand_search.php":
        return xml(filesFeed(search(required(params, "kw")), user));
      case "playlist_user.php":
        return xml(playlistFeed(required(params, "user")));
      case "bookmark_user.php":
        return xml(bookmarksFeed(required(params, "user")));
      case "add_playlist.php":
        addToPlaylist(required(params, "user"), file(required(params, "audioid")).id());
        return done();
      case "remove_playlist.php":
        userState(required(params, "user")).playlist.remove(required(params, "audioid"));
        return done();
      case "reorder_playlist.php":
        reorder(userState(required(params, "user")).playlist, required(params, "rank"), id -> id);
        return done();
      case "add_bookmark_espn.php":
        userState(required(params, "user")).bookmarks.add(
            new Bookmark(String.valueOf(_nextBookmarkId++), required(params, "timestamp")));
        return done();
      case "remove_bookmark.php":
        String bookmarkId = required(params, "bookmarkid");
        userState(required(params, "user")).bookmarks.removeIf(b -> b.id().equals(bookmarkId));
        return done();
      case "reorder_bookmarks.php":
        reorder(userState(required(params, "user")).bookmarks, required(params, "rank"),
            Bookmark::id);
        return done();
      case "add_favorite.php":
        userState(required(params, "user")).favorites.add(show(required(params, "show")).id());
        return done();
      case "remove_favorite.php":
        userState(required(params, "user")).favorites.remove(required(params, "show"));
        return done();
      case "add_recommend.php":
        _recommendations.merge(file(required(params, "audioid")).id(), 1, Integer::sum);
        return done();
      default:
        throw new RequestError(404, "No such call: " + call);
    }
  }

  /** Featured files and files listeners recommended, most recommended first. */
  private List<AudioFile> features() {
    List<AudioFile> files = new ArrayList<>();
    for (AudioFile file : _files.values()) {
      if (file.featured() || _recommendations.containsKey(file.id())) {
        files.add(file);
      }
    }
    files.sort(Comparator.comparingInt(file -> -_recommendations.getOrDefault(file.id(), 0)));
    return files;
  }

  private List<AudioFile> showFiles(String showId, boolean clips) {
    show(showId);
    return newestFirst(file -> file.showId().equals(showId) && file.clip() == clips);
  }

  /** Files whose title or description holds the keywords, ignoring case. */
  private List<AudioFile> search(String keywords) {
    String kw = keywords.toLowerCase();
    return newestFirst(file -> file.title().toLowerCase().contains(kw)
        || file.description().toLowerCase().contains(kw));
  }

  /** Dates are "yyyy-MM-dd HH:mm", so comparing the strings compares the times. */
  private List<AudioFile> newestFirst(Predicate<AudioFile> filter) {
    List<AudioFile> files = new ArrayList<>();
    for (AudioFile file : _files.values()) {
      if (filter.test(file)) {
        files.add(file);
      }
    }
    files.sort(Comparator.comparing(AudioFile::date).reversed());
    return files;
  }

  private void addToPlaylist(String user, String fileId) {
    List<String> playlist = userState(user).playlist;
    if (!playlist.contains(fileId)) {
      playlist.add(fileId);
    }
  }

  private String playlistFeed(String user) {
    List<AudioFile> files = new ArrayList<>();
    for (String id : userState(user).playlist) {
      files.add(_files.get(id));
    }
    return filesFeed(files, user);
  }

  /** Puts the items named in rank first, in that order, and keeps the rest after them. */
  private static <T> void reorder(List<T> items, String rank, Function<T, String> id) {
    List<T> ordered = new ArrayList<>();
    for (String wanted : rank.split(",")) {
      for (T item : items) {
        if (id.apply(item).equals(wanted) && !ordered.contains(item)) {
          ordered.add(item);
        }
      }
    }
    for (T item : items) {
      if (!ordered.contains(item)) {
        ordered.add(item);
      }
    }
    items.clear();
    items.addAll(ordered);
  }

  private String filesFeed(List<AudioFile> files, String user) {
    List<String> playlist = user == null ? List.of() : userState(user).playlist;
    StringBuilder out = xmlHeader().append("<files>\n");
    for (AudioFile file : files) {
      Show show = _shows.get(file.showId());
      out.append("<file>");
      element(out, "id", file.id());
      element(out, "date_published", file.date());
      element(out, "category_id", show.categoryId());
      element(out, "show_id", show.id());
      element(out, "show_name", show.shortName());
      element(out, "title", file.title());
      element(out, "description", file.description());
      element(out, "full_description", file.longDescription());
      out.append("<image url=\"").append(escape(showImage(show))).append("\"/>");
      out.append("<enclosure url=\"").append(escape(_base + "/audio/" + file.id() + ".mp3"))
          .append("\" type=\"audio/mpeg\"/>");
      element(out, "saved", playlist.contains(file.id()) ? "1" : "0");
      out.append("</file>\n");
    }
    return out.append("</files>\n").toString();
  }

  /** A bookmark marks the live stream at the time the app sent. */
  private String bookmarksFeed(String user) {
    StringBuilder out = xmlHeader().append("<files>\n");
    for (Bookmark bookmark : userState(user).bookmarks) {
      out.append("<file>");
      element(out, "id", bookmark.id());
      element(out, "date_added", bookmark.time());
      out.append("<enclosure url=\"").append(escape(_base + "/live/archive.mp3?at="
          + URLEncoder.encode(bookmark.time(), StandardCharsets.UTF_8)))
          .append("\" type=\"audio/mpeg\"/>");
      out.append("</file>\n");
    }
    return out.append("</files>\n").toString();
  }

  private String showsFeed(String user) {
    Set<String> favorites = user == null ? Set.of() : userState(user).favorites;
    StringBuilder out = xmlHeader().append("<shows>\n");
    for (Show show : _shows.values()) {
      out.append("<show>");
      element(out, "id", show.id());
      element(out, "alpha_name", show.alphaName());
      element(out, "short_name", show.shortName());
      element(out, "full_name", show.name());
      element(out, "url", _base + "/shows/" + show.id());
      out.append("<image url=\"").append(escape(showImage(show))).append("\"/>");
      element(out, "category_id", show.categoryId());
      element(out, "category", show.category());
      element(out, "description", show.description());
      element(out, "hour_format", show.hours());
      element(out, "station_id", _stationId);
      element(out, "station", _stationName);
      element(out, "favorite", favorites.contains(show.id()) ? "1" : "0");
      out.append("</show>\n");
    }
    return out.append("</shows>\n").toString();
  }

  private Response done() {
    return xml(xmlHeader().append("<result>ok</result>\n").toString());
  }

  private UserState userState(String user) {
    return _users.computeIfAbsent(user, id -> new UserState());
  }

  private Show show(String id) {
    Show show = _shows.get(id);
    if (show == null) {
      throw new RequestError(404, "No show " + id);
    }
    return show;
  }

  private AudioFile file(String id) {
    AudioFile file = _files.get(id);
    if (file == null) {
      throw new RequestError(404, "No file " + id);
    }
    return file;
  }

  private static String required(Map<String, String> params, String name) {
    String value = params.get(name);
    if (value == null) {
      throw new RequestError(400, "Missing parameter " + name);
    }
    return value;
  }

  // ---------------------------------------------------------------- Pages

  private String filePage(AudioFile file) {
    Show show = _shows.get(file.showId());
    return page(file.title(), show.name() + ", " + file.date() + ". " + file.longDescription()
        + " Listen: " + _base + "/audio/" + file.id() + ".mp3");
  }

  private String headlinePage(String id) {
    for (Headline headline : _headlines) {
      if (headline.id().equals(id)) {
        return page(headline.title(), headline.description());
      }
    }
    throw new RequestError(404, "No headline " + id);
  }

  /** A show's page at /shows/{id}, and its social pages at /shows/{id}/twitter and /facebook. */
  private String showPage(String rest) {
    String[] parts = rest.split("/");
    Show show = show(parts[0]);
    if (parts.length == 1) {
      return page(show.name(), show.hours() + ". " + show.description());
    }
    if (parts[1].equals("twitter") && !show.twitter().isEmpty()) {
      return page(show.twitter() + " on Twitter", "Posts from " + show.name() + ".");
    }
    if (parts[1].equals("facebook") && !show.facebook().isEmpty()) {
      return page(show.facebook() + " on Facebook", "News and photos from " + show.name() + ".");
    }
    throw new RequestError(404, "Not found: /shows/" + rest);
  }

  private static String page(String title, String text) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
        + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text)
        + "</p></body></html>\n";
  }

  // ---------------------------------------------------------------- Images and audio

  private String showImage(Show show) {
    return _base + "/images/show-" + show.id() + ".png";
  }

  /** A 120 x 120 placeholder, a disc on a square, its colour taken from the image's name. */
  private byte[] image(String path) {
    return _images.computeIfAbsent(path, name -> {
      float hue = (name.hashCode() & 0xffff) / 65536f;
      BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setColor(Color.getHSBColor(hue, 0.6f, 0.5f));
      graphics.fillRect(0, 0, 120, 120);
      graphics.setColor(Color.getHSBColor(hue, 0.3f, 0.9f));
      graphics.fillOval(20, 20, 80, 80);
      graphics.dispose();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      try {
        ImageIO.write(image, "png", png);
      } catch (IOException e) {
        throw new RequestError(500, "Can't write image: " + e.getMessage());
      }
      return png.toByteArray();
    });
  }

  /** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): about a quarter second. */
  private static byte[] audio() {
    int frameLength = 417;
    byte[] bytes = new byte[10 * frameLength];
    for (int frame = 0; frame < 10; frame++) {
      int at = frame * frameLength;
      bytes[at] = (byte) 0xFF;
      bytes[at + 1] = (byte) 0xFB;
      bytes[at + 2] = (byte) 0x90;
      bytes[at + 3] = (byte) 0x64;
    }
    return bytes;
  }

  // ---------------------------------------------------------------- Helpers

  private static Response xml(String text) {
    return new Response(200, "text/xml; charset=utf-8", utf8(text));
  }

  private static Response html(String text) {
    return new Response(200, "text/html; charset=utf-8", utf8(text));
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static StringBuilder xmlHeader() {
    return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  private static void element(StringBuilder out, String name, String text) {
    out.append('<').append(name).append('>').append(escape(text))
        .append("</").append(name).append('>');
  }

  private static void attribute(StringBuilder out, String name, String value) {
    out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /** "h:mm AM" for minutes after midnight; 24:00 reads 12:00 AM. */
  private static String clock(int minutes) {
    int hour = (minutes / 60) % 24;
    return ((hour + 11) % 12 + 1) + ":" + String.format("%02d", minutes % 60)
        + (hour < 12 ? " AM" : " PM");
  }

  /** Minutes after midnight for "HH:mm". */
  private static int minutes(String time) {
    String[] parts = time.split(":");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> params = new HashMap<>();
    if (rawQuery == null) {
      return params;
    }
    for (String pair : rawQuery.split("&")) {
      int equals = pair.indexOf('=');
      String name = equals < 0 ? pair : pair.substring(0, equals);
      String value = equals < 0 ? "" : pair.substring(equals + 1);
      params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  private static List<Element> elements(Element parent, String name) {
    NodeList nodes = parent.getElementsByTagName(name);
    List<Element> list = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      list.add((Element) nodes.item(i));
    }
    return list;
  }

  private static String childText(Element parent, String name) {
    return elements(parent, name).get(0).getTextContent().trim();
  }
}
