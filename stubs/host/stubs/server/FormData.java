// アプリのAPIサーバー(ここでは入手できない)の代わりに動くスタブサーバー stubs.server.ApiServer の一部です。
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * リクエストのパラメータを読み取るクラスです。<br>
 * アプリ(CommonAsyncTask)はテキストを application/x-www-form-urlencoded で、
 * 判定用の画像付きリクエストを multipart/form-data で送ってきます。
 * URLのクエリ(?mode= 等)もテキストとして取り込みます。
 */
final class FormData {

    /** Content-Disposition の name 属性(filename 属性には一致しない) */
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    /** Content-Type の boundary 属性 */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private FormData() {
    }

    /**
     * リクエストボディとクエリを読み取ります。
     * @param exchange HTTPリクエスト
     * @return 読み取ったパラメータ
     * @throws IOException ボディの読み込みに失敗した場合
     */
    static FormData parse(HttpExchange exchange) throws IOException {
        FormData form = new FormData();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form.parseUrlEncoded(query);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
            form.parseMultipart(body, boundary.group(1));
        } else if (body.length > 0) {
            form.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * テキスト項目を取得します。
     * @param name 項目名
     * @return 値。送られていなければ空文字
     */
    String text(String name) {
        return texts.getOrDefault(name, "");
    }

    /**
     * ファイル項目を取得します。
     * @param name 項目名
     * @return 内容。送られていなければnull
     */
    byte[] file(String name) {
        return files.get(name);
    }

    private void parseUrlEncoded(String encoded) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            texts.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * multipart/form-data を分解します。<br>
     * 各パートは「--boundary CRLF ヘッダ CRLF CRLF 内容 CRLF」で、最後は「--boundary--」です。
     * filename 属性のあるパートはファイル、それ以外はUTF-8のテキストとして扱います。
     */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return;
        }
        pos += delimiter.length;
        while (pos + 1 < body.length) {
            // 「--」なら終端
            if (body[pos] == '-' && body[pos + 1] == '-') {
                return;
            }
            int headerStart = pos + 2; // boundary 直後の CRLF
            int headerStop = indexOf(body, headerEnd, headerStart);
            if (headerStop < 0) {
                return;
            }
            int contentStart = headerStop + headerEnd.length;
            int contentStop = indexOf(body, nextDelimiter, contentStart);
            if (contentStop < 0) {
                return;
            }
            String headers = new String(body, headerStart, headerStop - headerStart, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                byte[] content = new byte[contentStop - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                if (headers.toLowerCase().contains("filename=")) {
                    files.put(name.group(1), content);
                } else {
                    texts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = contentStop + nextDelimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
