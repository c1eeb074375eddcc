/*
 * Supplies the two result pages: page 0 is a graph fragment built from the judgment bundle, and
 * page 1 is an image fragment linked to the result fragment. `getItem` caches each created
 * fragment in a field, so repeated calls return the same instance. `setSkinJudgmentResultFragment`
 * must be called before `getItem(1)` first runs, because the reference is copied into the image
 * fragment only when it is created. `findFragmentByPosition` gets a page through
 * `instantiateItem`, which reuses a fragment the manager already holds.
 */
package jp.co.evvilor.hadacamera;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class SkinJudgmentResultFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * This is the judgment bundle that supplies every score, rank and memo value for the graph
     * page.
     */
    private Bundle result;
    private SkinJudgmentResultImageFragment imageFragment;
    private SkinJudgmentResultGraphFragment graphFragment;
    /**
     * This is null until `setSkinJudgmentResultFragment` is called.
     */
    private SkinJudgmentResultFragment sjrFragment;

    SkinJudgmentResultFragmentPagerAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        result = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        CLog.d("");
        switch(position) {
            case 0:
                CLog.d("positionは「0」です");
                // グラフ表示フラグメント画面の呼び出し
                if (graphFragment == null) {
                    graphFragment = SkinJudgmentResultGraphFragment.newInstance(
                            // 総合スコア
                            result.getString("total_score", ""),
                            // キメ
                            result.getString("kime_score", ""),
                            // 水分
                            result.getString("moisture_score", ""),
                            // シミ
                            result.getString("shimi_score", ""),
                            // 色
                            result.getString("color_score", ""),
                            // 毛穴
                            result.getString("keana_score", ""),
                            // シワ
                            result.getString("shiwa_score", ""),
                            // キメ順位
                            result.getString("kime_rank", ""),
                            // 水分順位
                            result.getString("moisture_rank", ""),
                            // シミ順位
                            result.getString("shimi_rank", ""),
                            // 色順位
                            result.getString("color_rank", ""),
                            // 毛穴順位
                            result.getString("keana_rank", ""),
                            // シワ順位
                            result.getString("shiwa_rank", ""),
                            // 世代順位
                            result.getString("generation_ranking", ""),
                            // メモ
                            result.getString("memo", ""),
                            // 肌の部位
                            result.getString("skin_place", ""),
                            // ケアポイント
                            (ArrayList) result.getSerializable("care_points")
                    );
                }
                return graphFragment;
            case 1:
                CLog.d("positionは「1」です");
                // 画像表示フラグメント画面の呼び出し
                if (imageFragment == null) {
                    imageFragment = new SkinJudgmentResultImageFragment();
                    // The reference is copied once here, so later calls to
                    // `setSkinJudgmentResultFragment` do not reach an image fragment that already
                    // exists.
                    imageFragment.setSkinJudgmentResultFragment(sjrFragment);
                }
                return imageFragment;
            default:
                    CLog.d("positionが予定外の値です「" + position + "」");
                // `getCount` is 2, so the pager asks only for positions 0 and 1.
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    public Fragment findFragmentByPosition(ViewPager vp, int position) {
        // `FragmentPagerAdapter.instantiateItem` returns the fragment already in the manager under
        // this position's tag; only if none exists does it call `getItem`.
        return (Fragment) instantiateItem(vp, position);
    }

    public void setSkinJudgmentResultFragment(SkinJudgmentResultFragment caller) {
        sjrFragment = caller;
    }
}
