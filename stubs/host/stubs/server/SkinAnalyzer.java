// アプリのAPIサーバー(ここでは入手できない)の代わりに動くスタブサーバー stubs.server.ApiServer の一部です。
package stubs.server;

import java.awt.image.BufferedImage;

/**
 * キメ画像・シミ画像の画素から肌スコアを計算するクラスです。<br>
 * 全てのスコアは 0〜100 の整数(大きいほど良い)で、アプリのグラフ(0〜100固定)にそのまま載ります。
 * <ul>
 *   <li>キメ: キメ画像の隣接画素の輝度差(局所コントラスト)が小さいほど高い</li>
 *   <li>シワ: キメ画像の強いエッジの割合が少ないほど高い</li>
 *   <li>毛穴: キメ画像で周囲より暗い小さな点の割合が少ないほど高い</li>
 *   <li>水分: キメ画像の平均輝度(明るくつやがあるほど高い)</li>
 *   <li>シミ: シミ画像で平均より暗い画素の割合が少ないほど高い</li>
 *   <li>色: シミ画像の輝度のばらつき(変動係数)が小さいほど高い</li>
 * </ul>
 */
final class SkinAnalyzer {

    /** シワとみなす隣接画素の輝度差 */
    private static final float WRINKLE_EDGE = 24f;
    /** 毛穴判定に使う周囲の平均を取る半径(画素) */
    private static final int PORE_RADIUS = 4;
    /** 周囲の平均に対してこの比率より暗ければ毛穴とみなす */
    private static final float PORE_RATIO = 0.85f;
    /** 画像全体の平均に対してこの比率より暗ければシミとみなす */
    private static final float SPOT_RATIO = 0.75f;

    /** 判定結果のスコア */
    static final class Scores {
        int kime;
        int shiwa;
        int keana;
        int moisture;
        int shimi;
        int color;

        /** 総合スコア(6項目の平均) */
        int total() {
            return Math.round((kime + shiwa + keana + moisture + shimi + color) / 6f);
        }

        /** ケアポイント「美白」のスコア(シミと色の平均) */
        int whitening() {
            return Math.round((shimi + color) / 2f);
        }
    }

    private SkinAnalyzer() {
    }

    /**
     * スコアを計算します。
     * @param kimeImage キメ画像
     * @param shimiImage シミ画像
     * @return スコア
     */
    static Scores analyze(BufferedImage kimeImage, BufferedImage shimiImage) {
        Scores scores = new Scores();

        // キメ画像
        int w = kimeImage.getWidth();
        int h = kimeImage.getHeight();
        float[] lum = luminance(kimeImage);
        double gradSum = 0;
        long strongEdges = 0;
        long gradCount = 0;
        double lumSum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float l = lum[y * w + x];
                lumSum += l;
                if (x + 1 < w && y + 1 < h) {
                    float grad = (Math.abs(lum[y * w + x + 1] - l) + Math.abs(lum[(y + 1) * w + x] - l)) / 2f;
                    gradSum += grad;
                    if (grad > WRINKLE_EDGE) {
                        strongEdges++;
                    }
                    gradCount++;
                }
            }
        }
        double meanGrad = gradCount == 0 ? 0 : gradSum / gradCount;
        double edgeShare = gradCount == 0 ? 0 : (double) strongEdges / gradCount;
        scores.kime = clamp(100 - meanGrad * 4);
        scores.shiwa = clamp(100 - edgeShare * 500);
        scores.keana = clamp(100 - poreShare(lum, w, h) * 400);
        scores.moisture = clamp(lumSum / (w * h) * 100 / 255);

        // シミ画像
        float[] spotLum = luminance(shimiImage);
        double mean = 0;
        for (float l : spotLum) {
            mean += l;
        }
        mean /= spotLum.length;
        double variance = 0;
        long dark = 0;
        for (float l : spotLum) {
            variance += (l - mean) * (l - mean);
            if (l < mean * SPOT_RATIO) {
                dark++;
            }
        }
        double deviation = Math.sqrt(variance / spotLum.length);
        scores.shimi = clamp(100 - (double) dark / spotLum.length * 250);
        scores.color = mean <= 0 ? 0 : clamp(100 - deviation / mean * 200);
        return scores;
    }

    /**
     * コントラストを強調した画像を作ります(輝度の1%〜99%を0〜255に引き伸ばす)。
     * @param source 元画像
     * @return 強調画像(RGB)
     */
    static BufferedImage enhance(BufferedImage source) {
        int w = source.getWidth();
        int h = source.getHeight();
        float[] lum = luminance(source);
        int[] histogram = new int[256];
        for (float l : lum) {
            histogram[Math.min(255, (int) l)]++;
        }
        int low = percentile(histogram, lum.length / 100);
        int high = percentile(histogram, lum.length - 1 - lum.length / 100);
        float scale = high > low ? 255f / (high - low) : 1f;
        if (high <= low) {
            low = 0;
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] rgb = source.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < rgb.length; i++) {
            int r = stretch((rgb[i] >> 16) & 0xff, low, scale);
            int g = stretch((rgb[i] >> 8) & 0xff, low, scale);
            int b = stretch(rgb[i] & 0xff, low, scale);
            rgb[i] = (r << 16) | (g << 8) | b;
        }
        result.setRGB(0, 0, w, h, rgb, 0, w);
        return result;
    }

    /** 周囲(半径 PORE_RADIUS)の平均より PORE_RATIO 倍以上暗い画素の割合 */
    private static double poreShare(float[] lum, int w, int h) {
        // 積分画像で周囲の平均を求める
        double[] integral = new double[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            double row = 0;
            for (int x = 0; x < w; x++) {
                row += lum[y * w + x];
                integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row;
            }
        }
        long pores = 0;
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - PORE_RADIUS);
            int y1 = Math.min(h, y + PORE_RADIUS + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - PORE_RADIUS);
                int x1 = Math.min(w, x + PORE_RADIUS + 1);
                double sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1]
                        - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
                double local = sum / ((x1 - x0) * (y1 - y0));
                if (local > 10 && lum[y * w + x] < local * PORE_RATIO) {
                    pores++;
                }
            }
        }
        return (double) pores / (w * h);
    }

    /** 画素ごとの輝度(0〜255) */
    private static float[] luminance(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        float[] lum = new float[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            lum[i] = 0.299f * ((rgb[i] >> 16) & 0xff) + 0.587f * ((rgb[i] >> 8) & 0xff) + 0.114f * (rgb[i] & 0xff);
        }
        return lum;
    }

    private static int percentile(int[] histogram, int rank) {
        int seen = 0;
        for (int v = 0; v < histogram.length; v++) {
            seen += histogram[v];
            if (seen > rank) {
                return v;
            }
        }
        return histogram.length - 1;
    }

    private static int stretch(int value, int low, float scale) {
        return Math.max(0, Math.min(255, Math.round((value - low) * scale)));
    }

    private static int clamp(double score) {
        return (int) Math.max(0, Math.min(100, Math.round(score)));
    }
}
