/*
 * Feeds exactly two pages to a ViewPager: position 0 shows the kime image and position 1 the shimi
 * image. Each page is an ImageDisplayFragment created on its first request and cached in a field
 * afterwards. setBaseFragment must be called before the pages are first requested, because each
 * page receives the base fragment only when it is created.
 */
package jp.co.evvilor.hadacamera;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 撮影画像確認画面のスワイプ実装のAdapter
 */
public class ImageDisplayFragmentPagerAdapter extends FragmentPagerAdapter {

    //インスタンス変数
    private ImageDisplayFragment kimeFragment;
    private ImageDisplayFragment shimiFragment;
    /**
     * Shared by both pages; getItem reads it through this.fragment because a local variable there
     * has the same name.
     */
    private Fragment fragment;

    //親クラスのコンストラクタのみ呼び出す用
    ImageDisplayFragmentPagerAdapter(FragmentManager pFragManager){
        super(pFragManager);
    }

    /**
     * ************** Fragmentのフラグメント情報を返す処理 **************
     */
    //region ●●●●● Fragmentのフラグメント情報を返す処理
    @Override
    public Fragment getItem(int pPosition) {
        CLog.d("");

        // Positions other than 0 and 1 return null; getCount keeps the pager from asking for them.
        Fragment fragment = null;

        switch (pPosition){
            case 0:
                CLog.d("positionは「0」です");
                if(kimeFragment == null){
                    kimeFragment = ImageDisplayFragment.newInstance(true);
                    kimeFragment.setBaseFragment(this.fragment);
                }
                fragment = kimeFragment;
                break;
            case 1:
                CLog.d("positionは「1」です");
                if(shimiFragment == null){
                    shimiFragment = ImageDisplayFragment.newInstance(false);
                    shimiFragment.setBaseFragment(this.fragment);
                }
                fragment = shimiFragment;
                break;
            default:
                CLog.d("positionが予定外の値です「"+pPosition+"」");
                break;
        }

        return fragment;
    }
    //endregion

    /**
     *  Fragmentの取得
     *  Fragment間のポインタを利用する時に使用
     * @param viewPager View.ViewPager
     * @param position position
     * @return Fragment
     */
    public Fragment findFragmentByPosition(ViewPager viewPager, int position) {
        // For FragmentPagerAdapter, instantiateItem first looks up a fragment already added for
        // this position and calls getItem only when none exists.
        return (Fragment) instantiateItem(viewPager, position);
    }

    /**
     * BaseFragmentを設定。
     * @param pFragment 基となるFragment
     */
    public void setBaseFragment(Fragment pFragment){
        this.fragment = pFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
