// アプリのAPIサーバー(ここでは入手できない)の代わりに動くスタブサーバーです。
// アプリが呼ぶ <base>/Hadacamera/COMM_* を 127.0.0.1 上で実際に処理して応答します。
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * アプリのAPIサーバーの代替です。<br>
 * 応答は全て HTTP 200 の JSON で、成功時は {"status":"0","data":{...}}、
 * 失敗時は {"status":"コード","error_title":"...","error_msg":"..."} です。
 * アプリは全ての値を getString で読むため、値は全て文字列で返します。<br>
 * 判定画像は一時フォルダに保存し、<base>/pictures/ファイル名 で配信します。
 */
public class ApiServer {

    /** 成功 */
    static final String STATUS_OK = "0";
    /** リクエストの内容が不正(撮影モード不明・画像が読めない等) */
    static final String STATUS_BAD_REQUEST = "10002001";
    /** カメラシリアルが存在しない */
    static final String STATUS_NO_SERIAL = "10002002";
    /** カメラシリアルの形式が不正 */
    static final String STATUS_INVALID_SERIAL = "10002003";
    /** カメラシリアルを登録できない(uiidが無い) */
    static final String STATUS_REGIST_ERROR = "10002101";
    /** カメラシリアルが他のuiidで登録済み */
    static final String STATUS_REGIST_OTHER_UIID = "10002102";
    /** メンテナンス中 */
    static final String STATUS_MAINTENANCE = "77777777";

    /** アプリが入力を受け付けるカメラシリアルの形式(16桁の英数字) */
    private static final String SERIAL_PATTERN = "[0-9A-Za-z]{16}";
    /** time_tokyo / shot_date の形式 */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
    private static final String API_PATH = "/Hadacamera/";
    private static final String PICTURE_PATH = "/pictures/";
    /** 既定の利用規約ファイル(Mavenの実行ディレクトリ=プロジェクト直下からの相対パス) */
    private static final String DEFAULT_TERMS_FILE = "stubs/host/stubs/server/terms.txt";

    /** 登録可能なカメラ */
    private static final class Camera {
        final String memo;
        /** 登録したuiid。未登録ならnull */
        String uiid;

        Camera(String memo) {
            this.memo = memo;
        }
    }

    private final int requestedPort;
    private final Path termsFile;
    private final Map<String, Camera> cameras = new HashMap<>();
    private final Map<String, Integer> shotCounts = new HashMap<>();
    private int lastHanteiId = 0;

    private String homeMessage = "お知らせはありません。";
    private String homeTransitionType = "0";
    private String homeDestination = "";
    private String homeTextColor = "";
    private String latestAppVersion;
    private String latestAppDestination;
    private volatile int forcedStatus = 0;

    private HttpServer server;
    private ExecutorService executor;
    private Path pictureDir;

    /**
     * @param port 待ち受けポート。0なら空いているポート
     */
    public ApiServer(int port) {
        this(port, Paths.get(DEFAULT_TERMS_FILE));
    }

    /**
     * @param port 待ち受けポート。0なら空いているポート
     * @param termsFile 利用規約ファイル(先頭の「#」行を除いた1行目がバージョン、残りが本文)
     */
    public ApiServer(int port, Path termsFile) {
        this.requestedPort = port;
        this.termsFile = termsFile;
    }

    /**
     * 起動します。引数でポート、無ければシステムプロパティ api.port(既定 8080)で待ち受けます。
     * ポートに続く引数「シリアル」または「シリアル=メモ」は、登録可能なカメラとして addCamera します。
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("api.port", "8080"));
        ApiServer apiServer = new ApiServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] camera = args[i].split("=", 2);
            apiServer.addCamera(camera[0], camera.length > 1 ? camera[1] : "");
        }
        apiServer.start();
        System.out.println(apiServer.getBaseUrl());
    }

    /**
     * 127.0.0.1 で待ち受けを開始します。
     * @throws IOException ポートが使えない場合など
     */
    public synchronized void start() throws IOException {
        pictureDir = Files.createTempDirectory("api-pictures");
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext(API_PATH, this::handleApi);
        server.createContext(PICTURE_PATH, this::handlePicture);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * 停止し、保存した判定画像を削除します。
     */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        try (Stream<Path> files = Files.walk(pictureDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return アプリの備考3(remarks3)に渡すベースURL。例 "http://127.0.0.1:8080/"
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * 登録可能なカメラシリアルを追加します。
     * @param serial カメラシリアル(16桁の英数字)
     * @param memo COMM_LensInformation で返すメモ
     */
    public synchronized void addCamera(String serial, String memo) {
        cameras.put(serial, new Camera(memo));
    }

    /**
     * 最新のアプリバージョンを設定します。リクエストの app_ver より新しい場合だけ
     * COMM_HomeInformation が app_version / app_destination を返します。
     * @param version バージョン(例 "1.2.0")。nullで解除
     * @param destination アップデート先URL
     */
    public synchronized void setLatestAppVersion(String version, String destination) {
        this.latestAppVersion = version;
        this.latestAppDestination = destination;
    }

    /**
     * ホームのお知らせを設定します。
     * @param message お知らせ本文
     * @param transitionType 遷移種別("1":アプリ内WebView, "2":確認後に外部ブラウザ, その他:遷移なし)
     * @param destination 遷移先URL(空なら遷移なし)
     * @param textColor 文字色("#RRGGBB"、空ならアプリの既定色)
     */
    public synchronized void setHomeInformation(String message, String transitionType, String destination, String textColor) {
        this.homeMessage = message;
        this.homeTransitionType = transitionType;
        this.homeDestination = destination;
        this.homeTextColor = textColor;
    }

    /**
     * 全てのAPIの応答を指定のステータスにします(例 77777777 でメンテナンス)。
     * @param status ステータスコード。0で解除
     */
    public void setForcedStatus(int status) {
        this.forcedStatus = status;
    }

    // ------------------------------------------------------------ HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(API_PATH.length());
            String method = exchange.getRequestMethod();
            if (!isEndpoint(name)) {
                sendEmpty(exchange, 404);
                return;
            }
            // COMM_NoticeTime だけ GET、他は POST
            if (!method.equals(name.equals("COMM_NoticeTime") ? "GET" : "POST")) {
                sendEmpty(exchange, 405);
                return;
            }
            FormData form = FormData.parse(exchange);
            Map<String, Object> answer;
            int forced = forcedStatus;
            if (forced != 0) {
                answer = forcedError(String.valueOf(forced));
            } else {
                answer = dispatch(name, form);
            }
            byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendEmpty(exchange, 500);
        } finally {
            exchange.close();
        }
    }

    private void handlePicture(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(PICTURE_PATH.length());
            Path file = pictureDir.resolve(name);
            if (!exchange.getRequestMethod().equals("GET") || !name.matches("[0-9A-Za-z_]+\\.jpg") || !Files.isRegularFile(file)) {
                sendEmpty(exchange, 404);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isEndpoint(String name) {
        switch (name) {
            case "COMM_NoticeAgreement":
            case "COMM_HomeInformation":
            case "COMM_LensAuthentication":
            case "COMM_LensInformation":
            case "COMM_NoticeTime":
            case "COMM_ShootingParameters":
            case "COMM_PicHantei":
                return true;
            default:
                return false;
        }
    }

    private Map<String, Object> dispatch(String name, FormData form) throws IOException {
        switch (name) {
            case "COMM_NoticeAgreement":
                return noticeAgreement();
            case "COMM_HomeInformation":
                return homeInformation(form);
            case "COMM_LensAuthentication":
                return lensAuthentication(form);
            case "COMM_LensInformation":
                return lensInformation(form);
            case "COMM_NoticeTime":
                return noticeTime();
            case "COMM_ShootingParameters":
                return shootingParameters(form);
            default:
                return picHantei(form);
        }
    }

    private static void sendEmpty(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
    }

    // ------------------------------------------------------------ 各API

    /** 利用規約: agreement_ver, agreement_content */
    private Map<String, Object> noticeAgreement() throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(termsFile, StandardCharsets.UTF_8));
        while (!lines.isEmpty() && lines.get(0).startsWith("#")) {
            lines.remove(0);
        }
        String version = lines.isEmpty() ? "" : lines.remove(0).trim();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("agreement_ver", version);
        data.put("agreement_content", String.join("\n", lines).strip());
        return success(data);
    }

    /** ホーム情報: お知らせと、新しいバージョンがあればその情報 */
    private synchronized Map<String, Object> homeInformation(FormData form) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("information_message", homeMessage);
        data.put("transition_type", homeTransitionType);
        data.put("transition_destination", homeDestination);
        data.put("text_color", homeTextColor);
        if (latestAppVersion != null && compareVersion(latestAppVersion, form.text("app_ver")) > 0) {
            data.put("app_version", latestAppVersion);
            data.put("app_destination", latestAppDestination);
        }
        return success(data);
    }

    /**
     * カメラID認証(登録): lens_used_flag は "0" 未使用のカメラ、"1" このuiidで登録済みのカメラ。
     * regist_flag が "1" のときだけ登録します。
     */
    private synchronized Map<String, Object> lensAuthentication(FormData form) {
        String serial = form.text("camera_serial");
        String uiid = form.text("uiid");
        String title = "カメラID登録エラー";
        if (!serial.matches(SERIAL_PATTERN)) {
            return error(STATUS_INVALID_SERIAL, title, "カメラIDの形式が正しくありません。");
        }
        Camera camera = cameras.get(serial);
        if (camera == null) {
            return error(STATUS_NO_SERIAL, title, "登録されていないカメラIDです。");
        }
        if (uiid.isEmpty()) {
            return error(STATUS_REGIST_ERROR, title, "端末を識別できないため登録できませんでした。");
        }
        if (camera.uiid != null && !camera.uiid.equals(uiid)) {
            return error(STATUS_REGIST_OTHER_UIID, title, "このカメラIDは他の端末で使用されています。");
        }
        String lensUsedFlag = camera.uiid == null ? "0" : "1";
        if (form.text("regist_flag").equals("1")) {
            camera.uiid = uiid;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("lens_used_flag", lensUsedFlag);
        return success(data);
    }

    /** カメラID情報: memo */
    private synchronized Map<String, Object> lensInformation(FormData form) {
        String serial = form.text("camera_serial");
        String title = "カメラID情報取得エラー";
        if (!serial.matches(SERIAL_PATTERN)) {
            return error(STATUS_INVALID_SERIAL, title, "カメラIDの形式が正しくありません。");
        }
        Camera camera = cameras.get(serial);
        if (camera == null) {
            return error(STATUS_NO_SERIAL, title, "登録されていないカメラIDです。");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("memo", camera.memo);
        return success(data);
    }

    /** 東京の現在日時: time_tokyo ("yyyy-MM-dd HH:mm:ss")。アプリはこれを shot_date として送り返す */
    private Map<String, Object> noticeTime() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("time_tokyo", LocalDateTime.now(TOKYO).format(TIME_FORMAT));
        return success(data);
    }

    /**
     * 撮影パラメータ: ?mode= ごとのUVC設定値(10進の整数文字列、使わない項目は "none")。<br>
     * アプリは明るさ・露出について「ステップ」が "none" でなければ現在値からの相対設定、
     * そうでなければ値の直接設定を行います。
     * "2"(調整モード)は直接値、"3"(強調モード)はステップで返します。
     */
    private Map<String, Object> shootingParameters(FormData form) {
        String mode = form.text("mode");
        Map<String, Object> data = new LinkedHashMap<>();
        switch (mode) {
            case "2":
                putUvc(data, "kime", "0", "none", "32", "0", "64", "3", "80", "none", "none", "525413");
                putUvc(data, "shimi", "0", "none", "32", "0", "64", "3", "80", "none", "none", "2360421");
                break;
            case "3":
                putUvc(data, "kime", "none", "0", "40", "0", "64", "5", "100", "1125", "0", "none");
                putUvc(data, "shimi", "none", "-34", "48", "0", "80", "5", "100", "1125", "0", "none");
                break;
            default:
                return error(STATUS_BAD_REQUEST, "撮影パラメータ取得エラー", "撮影モードが正しくありません。(mode=" + mode + ")");
        }
        return success(data);
    }

    /**
     * 判定して送信: 2枚の画像からスコアを計算し、画像を保存してそのURLを返します。
     */
    private Map<String, Object> picHantei(FormData form) throws IOException {
        byte[] kimeBytes = form.file("pic_kime");
        byte[] shimiBytes = form.file("pic_simi");
        BufferedImage kimeImage = decode(kimeBytes);
        BufferedImage shimiImage = decode(shimiBytes);
        if (kimeImage == null || shimiImage == null) {
            return error(STATUS_BAD_REQUEST, "判定エラー", "画像を読み込めませんでした。");
        }
        SkinAnalyzer.Scores scores = SkinAnalyzer.analyze(kimeImage, shimiImage);

        int hanteiId;
        int shotCount;
        synchronized (this) {
            hanteiId = ++lastHanteiId;
            shotCount = shotCounts.merge(form.text("uiid"), 1, Integer::sum);
        }
        String prefix = String.format("%08d", hanteiId);
        Files.write(pictureDir.resolve(prefix + "_kime.jpg"), kimeBytes);
        Files.write(pictureDir.resolve(prefix + "_shimi.jpg"), shimiBytes);
        ImageIO.write(SkinAnalyzer.enhance(kimeImage), "jpg", pictureDir.resolve(prefix + "_kime_enhance.jpg").toFile());
        ImageIO.write(SkinAnalyzer.enhance(shimiImage), "jpg", pictureDir.resolve(prefix + "_shimi_enhance.jpg").toFile());
        String pictureUrl = getBaseUrl() + PICTURE_PATH.substring(1) + prefix;

        // 撮影日時は COMM_NoticeTime の time_tokyo を送り返したもの。読めなければ空(アプリは「不明」と表示)
        String year = "";
        String month = "";
        String day = "";
        String time = "";
        try {
            LocalDateTime shotDate = LocalDateTime.parse(form.text("shot_date"), TIME_FORMAT);
            year = String.valueOf(shotDate.getYear());
            month = String.valueOf(shotDate.getMonthValue());
            day = String.valueOf(shotDate.getDayOfMonth());
            time = String.format("%02d:%02d", shotDate.getHour(), shotDate.getMinute());
        } catch (DateTimeParseException e) {
            // 空のまま返す
        }

        List<Object> carePoints = new ArrayList<>();
        carePoints.add(carePoint("保湿", scores.moisture));
        carePoints.add(carePoint("毛穴", scores.keana));
        carePoints.add(carePoint("美白", scores.whitening()));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hantei_id", String.valueOf(hanteiId));
        data.put("shot_year", year);
        data.put("shot_month", month);
        data.put("shot_day", day);
        data.put("shot_time", time);
        data.put("shot_count", String.valueOf(shotCount));
        data.put("kime_pic", pictureUrl + "_kime.jpg");
        data.put("shimi_pic", pictureUrl + "_shimi.jpg");
        data.put("total_score", String.valueOf(scores.total()));
        data.put("kime_score", String.valueOf(scores.kime));
        data.put("shiwa_score", String.valueOf(scores.shiwa));
        data.put("keana_score", String.valueOf(scores.keana));
        data.put("color_score", String.valueOf(scores.color));
        data.put("shimi_score", String.valueOf(scores.shimi));
        data.put("moisture_score", String.valueOf(scores.moisture));
        data.put("memo", form.text("memo"));
        data.put("kime_pic_enhance", pictureUrl + "_kime_enhance.jpg");
        data.put("shimi_pic_enhance", pictureUrl + "_shimi_enhance.jpg");
        data.put("care_message", careMessage(scores));
        data.put("care_point", carePoints);
        return success(data);
    }

    // ------------------------------------------------------------ 補助

    private static Map<String, Object> success(Map<String, Object> data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", STATUS_OK);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> error(String status, String title, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("error_title", title);
        answer.put("error_msg", message);
        return answer;
    }

    private static Map<String, Object> forcedError(String status) {
        if (status.equals(STATUS_MAINTENANCE)) {
            return error(status, "メンテナンス中", "ただいまサービスを停止しています。");
        }
        return error(status, "エラー", "サーバーでエラーが発生しました。");
    }

    /** UVC設定値10項目を「kime_」「shimi_」付きで詰める */
    private static void putUvc(Map<String, Object> data, String prefix, String brightness, String brightnessStep,
                               String contrast, String hue, String saturation, String sharpness, String gamma,
                               String exposureTime, String exposureGainStep, String exposure) {
        data.put(prefix + "_brightness_value", brightness);
        data.put(prefix + "_brightness_step", brightnessStep);
        data.put(prefix + "_contrast_value", contrast);
        data.put(prefix + "_hue_value", hue);
        data.put(prefix + "_saturation_value", saturation);
        data.put(prefix + "_sharpness_value", sharpness);
        data.put(prefix + "_gamma_value", gamma);
        data.put(prefix + "_exposure_time_value", exposureTime);
        data.put(prefix + "_exposure_gain_step", exposureGainStep);
        data.put(prefix + "_exposure_value", exposure);
    }

    private static Map<String, Object> carePoint(String name, int score) {
        Map<String, Object> point = new LinkedHashMap<>();
        point.put("care_point_name", name);
        point.put("care_point_score", String.valueOf(score));
        point.put("product_url", "");
        return point;
    }

    /** 一番低いケアポイントに応じたメッセージ */
    private static String careMessage(SkinAnalyzer.Scores scores) {
        int moisture = scores.moisture;
        int pore = scores.keana;
        int whitening = scores.whitening();
        if (Math.min(moisture, Math.min(pore, whitening)) >= 80) {
            return "良好な肌状態です。今のお手入れを続けましょう。";
        }
        if (moisture <= pore && moisture <= whitening) {
            return "肌の水分が不足気味です。化粧水と乳液でしっかり保湿しましょう。";
        }
        if (pore <= whitening) {
            return "毛穴が目立ちやすい状態です。丁寧な洗顔で皮脂汚れを落としましょう。";
        }
        return "シミ・色ムラが気になる状態です。日焼け止めと美白ケアを取り入れましょう。";
    }

    private static BufferedImage decode(byte[] bytes) throws IOException {
        return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /**
     * 「1.2.3」形式のバージョンを数値として比較します(足りない桁は0、数値でない桁は0)。
     * @return a が新しければ正、同じなら0、古ければ負
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
