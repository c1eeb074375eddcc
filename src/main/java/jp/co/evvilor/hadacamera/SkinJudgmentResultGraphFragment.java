/*
 * Displays skin judgment results as a three-axis radar chart of care-point scores, built from
 * strings passed through the fragment arguments. newInstance packs every score, rank and care
 * point into a Bundle, and onCreate copies them into fields, preferring the arguments and falling
 * back to saved instance state. onCreateView then builds the chart and a bottom-centred message
 * from those fields. onAttach must run first, because the message TextView is created with the
 * attached NavigationActivity as its Context, and the care-point fields must already hold integer
 * text when the view is created.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;

public class SkinJudgmentResultGraphFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState; a value is only read
     * back if all three use the same constant.
     */
    private static final String ARG_TOTAL_SCORE = "arg_total_score";
    private static final String ARG_KIME_SCORE = "arg_kime_score";
    private static final String ARG_MOISTURE_SCORE = "arg_moisture_score";
    private static final String ARG_SHIMI_SCORE = "arg_shimi_score";
    private static final String ARG_COLOR_SCORE = "arg_color_score";
    private static final String ARG_KEANA_SCORE = "arg_keana_score";
    private static final String ARG_SHIWA_SCORE = "arg_shiwa_score";
    private static final String ARG_KIME_RANK = "arg_kime_rank";
    private static final String ARG_MOISTURE_RANK = "arg_moisture_rank";
    private static final String ARG_SHIMI_RANK = "arg_shimi_rank";
    private static final String ARG_COLOR_RANK = "arg_color_rank";
    private static final String ARG_KEANA_RANK = "arg_keana_rank";
    private static final String ARG_SHIWA_RANK = "arg_shiwa_rank";
    private static final String ARG_GENERATION_RANKING = "arg_generation_ranking";
    private static final String ARG_MEMO = "arg_memo";
    private static final String ARG_SKIN_PLACE = "arg_skin_place";
    private static final String ARG_CARE_POINT = "arg_care_point";
    private static final String ARG_CARE_MESSAGE = "arg_care_message";

    /**
     * Keys for the three chart values, filled from carePointList rather than from separate
     * parameters of newInstance.
     */
    private static final String ARG_CARE_POINT_MOISTURE = "arg_care_point_moisture";
    private static final String ARG_CARE_POINT_KEANA = "arg_care_point_keana";
    private static final String ARG_CARE_POINT_COLOR = "arg_care_point_color";

    /**
     * Populated in onCreate; in this class only the three care-point strings feed the chart, while
     * the rest are carried through the Bundle and saved state.
     */
    private String totalScore, kimeScore, moistureScore, shimiScore, colorScore, keanaScore, shiwaScore;
    private String kimeRank, moistureRank, shimiRank, colorRank, keanaRank, shiwaRank, generationRanking, skinPlace;
    private String moistureCarePoint, colorCarePoint, keanaCarePoint;

    /**
     * Set in onAttach; baseActivity points at the same host object and supplies the Context for
     * views built in code.
     */
    private FragmentInteractionListener mListener;

    private ConstraintLayout base;
    private RadarChart chart;
    NavigationActivity baseActivity;

    public SkinJudgmentResultGraphFragment() {
        // Required empty public constructor
    }

    /**
     * Each inner list of carePointList must hold a label at index 0 and a value at index 1, or get
     * throws. Only three labels are recognised, one per chart axis, and any other label is
     * dropped. A repeated label overwrites the earlier value, so the last one wins. A label that
     * never appears leaves its key absent, and Integer.parseInt then receives null and throws
     * NumberFormatException when the chart is built.
     */
    public static SkinJudgmentResultGraphFragment newInstance(String totalScore, String kimeScore, String moistureScore,
                                                              String shimiScore, String colorScore, String keanaScore,
                                                              String shiwaScore, String kimeRank, String moistureRank,
                                                              String shimiRank, String colorRank, String keanaRank, String shiwaRank,
                                                              String generationRanking, String memo, String skinPlace,
                                                              ArrayList<ArrayList<String>> carePointList) {
        SkinJudgmentResultGraphFragment fragment = new SkinJudgmentResultGraphFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOTAL_SCORE, totalScore);
        args.putString(ARG_KIME_SCORE, kimeScore);
        args.putString(ARG_MOISTURE_SCORE, moistureScore);
        args.putString(ARG_SHIMI_SCORE, shimiScore);
        args.putString(ARG_COLOR_SCORE, colorScore);
        args.putString(ARG_KEANA_SCORE, keanaScore);
        args.putString(ARG_SHIWA_SCORE, shiwaScore);
        args.putString(ARG_KIME_RANK, kimeRank);
        args.putString(ARG_MOISTURE_RANK, moistureRank);
        args.putString(ARG_SHIMI_RANK, shimiRank);
        args.putString(ARG_COLOR_RANK, colorRank);
        args.putString(ARG_KEANA_RANK, keanaRank);
        args.putString(ARG_SHIWA_RANK, shiwaRank);
        args.putString(ARG_GENERATION_RANKING, generationRanking);
        args.putString(ARG_MEMO, memo);
        args.putString(ARG_SKIN_PLACE, skinPlace);

        for (ArrayList<String> carePointData : carePointList) {
            // The labels matched here are the same strings the chart uses for its x-axis, and the
            // switch compares them with equals, so the text must match exactly.
            switch (carePointData.get(0)) {
                case "保湿":
                    args.putString(ARG_CARE_POINT_MOISTURE, carePointData.get(1));
                    break;

                case "毛穴":
                    args.putString(ARG_CARE_POINT_KEANA, carePointData.get(1));
                    break;

                case "美白":
                    args.putString(ARG_CARE_POINT_COLOR, carePointData.get(1));
                    break;
            }
        }


        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("");
        // Arguments win whenever they exist; the saved-state branch only runs for an instance
        // without arguments, reading the keys onSaveInstanceState writes.
        if (getArguments() != null) {
            totalScore = getArguments().getString(ARG_TOTAL_SCORE);
            kimeScore = getArguments().getString(ARG_KIME_SCORE);
            moistureScore = getArguments().getString(ARG_MOISTURE_SCORE);
            shimiScore = getArguments().getString(ARG_SHIMI_SCORE);
            colorScore = getArguments().getString(ARG_COLOR_SCORE);
            keanaScore = getArguments().getString(ARG_KEANA_SCORE);
            shiwaScore = getArguments().getString(ARG_SHIWA_SCORE);

            kimeRank = getArguments().getString(ARG_KIME_RANK);
            moistureRank = getArguments().getString(ARG_MOISTURE_RANK);
            shimiRank = getArguments().getString(ARG_SHIMI_RANK);
            colorRank = getArguments().getString(ARG_COLOR_RANK);
            keanaRank = getArguments().getString(ARG_KEANA_RANK);
            shiwaRank = getArguments().getString(ARG_SHIWA_RANK);

            generationRanking = getArguments().getString(ARG_GENERATION_RANKING);
            skinPlace = getArguments().getString(ARG_SKIN_PLACE);

            moistureCarePoint = getArguments().getString(ARG_CARE_POINT_MOISTURE);
            colorCarePoint = getArguments().getString(ARG_CARE_POINT_COLOR);
            keanaCarePoint = getArguments().getString(ARG_CARE_POINT_KEANA);

        } else if (savedInstanceState != null) {
            totalScore = savedInstanceState.getString(ARG_TOTAL_SCORE);
            kimeScore = savedInstanceState.getString(ARG_KIME_SCORE);
            moistureScore = savedInstanceState.getString(ARG_MOISTURE_SCORE);
            shimiScore = savedInstanceState.getString(ARG_SHIMI_SCORE);
            colorScore = savedInstanceState.getString(ARG_COLOR_SCORE);
            keanaScore = savedInstanceState.getString(ARG_KEANA_SCORE);
            shiwaScore = savedInstanceState.getString(ARG_SHIWA_SCORE);

            kimeRank = savedInstanceState.getString(ARG_KIME_RANK);
            moistureRank = savedInstanceState.getString(ARG_MOISTURE_RANK);
            shimiRank = savedInstanceState.getString(ARG_SHIMI_RANK);
            colorRank = savedInstanceState.getString(ARG_COLOR_RANK);
            keanaRank = savedInstanceState.getString(ARG_KEANA_RANK);
            shiwaRank = savedInstanceState.getString(ARG_SHIWA_RANK);

            generationRanking = savedInstanceState.getString(ARG_GENERATION_RANKING);
            skinPlace = savedInstanceState.getString(ARG_SKIN_PLACE);

            moistureCarePoint = savedInstanceState.getString(ARG_CARE_POINT_MOISTURE);
            colorCarePoint = savedInstanceState.getString(ARG_CARE_POINT_COLOR);
            keanaCarePoint = savedInstanceState.getString(ARG_CARE_POINT_KEANA);
        }
    }

    /**
     * Needs onCreate to have filled the care-point fields and onAttach to have set baseActivity;
     * it runs from onCreateView, so chart and base refer to views of the layout just inflated.
     */
    private void doSettingDisplayParts(View view) {
        CLog.d("");
        base = view.findViewById(R.id.judgment_result_graph_constraint_layout);
        chart = view.findViewById(R.id.judgment_result_graph_view);

        //子要素のtouchイベントを無効化
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        //データ作成
        ArrayList<RadarEntry> values1 = new ArrayList<>();
        // Each value must be plain integer text: "72" becomes an entry of 72 on the 0–100 axis.
        // The second argument is only stored as the entry's data; the position in the list decides
        // which axis the entry sits on.
        values1.add(new RadarEntry(Integer.parseInt(moistureCarePoint),0));
        values1.add(new RadarEntry(Integer.parseInt(keanaCarePoint),1));
        values1.add(new RadarEntry(Integer.parseInt(colorCarePoint),2));
        ArrayList<RadarEntry> values2 = new ArrayList<>();
        // A constant set at 100 on every axis, matching the y-axis maximum, traces the outer
        // triangle because the web lines are switched off below.
        values2.add(new RadarEntry(100f,0));
        values2.add(new RadarEntry(100f,1));
        values2.add(new RadarEntry(100f,2));
        RadarDataSet set1 = new RadarDataSet(values1, "");
        RadarDataSet set2 = new RadarDataSet(values2, "");
        set1.setColor(getResources().getColor(R.color.graph_bg));
        set1.setDrawFilled(true);
        set1.setFillColor(getResources().getColor(R.color.graph_bg));
        // The fill is fully opaque, and with a value text size of 0 both sets show only their
        // shape, without numbers.
        set1.setFillAlpha(255);
        set1.setValueTextSize(0);
        set2.setColor(getResources().getColor(R.color.graph_bg));
        set2.setValueTextSize(0);

        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        // set2 is added first so that the filled score triangle of set1 is drawn over the outline
        // rather than under it.
        sets.add(set2);
        sets.add(set1);
        //グラフ設定
        RadarData data = new RadarData(sets);
        chart.setData(data);
        chart.setRotationEnabled(false); //グラフの回転を無効化
        chart.getYAxis().setDrawLabels(false); //Y軸の目盛りの数値を非表示
        // Fixing the range at 0–100 keeps the scale constant: a care point of 50 always reaches
        // halfway, instead of the axis being sized from the data.
        chart.getYAxis().setAxisMinimum(0); //Y軸の最小値
        chart.getYAxis().setAxisMaximum(100); //Y軸の最大値
        chart.getXAxis().setTextSize(16.0f); //X軸のラベルの文字サイズ
        chart.getLegend().setEnabled(false); //ラベルを非表示
        chart.getDescription().setEnabled(false); //説明を非表示
        chart.setDrawWeb(false); //横線を非表示

        //X軸
        final XAxis xAxis = chart.getXAxis();
        // IndexAxisValueFormatter maps axis index 0, 1 and 2 to these labels, so this order must
        // match the order in which values1 was filled above.
        String[] label = {"保湿","毛穴","美白"};
        xAxis.setValueFormatter(new IndexAxisValueFormatter(label));
        xAxis.setTextColor(getResources().getColor(R.color.general_text));

        chart.animateY(1000);
        chart.invalidate();
        // Called last; it relies on base, which is assigned at the top of this method.
        doCreateMsgTextField();
    }

    //メッセージの表示
    private void doCreateMsgTextField(){
        CLog.d("");
        // Created with baseActivity as its Context, so this fails if it is called before onAttach
        // has stored the activity.
        TextView t = new TextView(baseActivity);
        t.setText(getString(R.string.judgment_result_graph_msg));
        base.addView(t);

        // The cast works only after addView, because the ConstraintLayout fills in its own
        // LayoutParams type when a view without parameters is added.
        ConstraintLayout.LayoutParams params_tv = (ConstraintLayout.LayoutParams)t.getLayoutParams();
        // Pinning both start and end to the parent centres the text horizontally, and pinning
        // bottom to the parent puts it at the bottom edge.
        params_tv.startToStart = ConstraintSet.PARENT_ID;
        params_tv.endToEnd = ConstraintSet.PARENT_ID;
        params_tv.bottomToBottom = ConstraintSet.PARENT_ID;
        t.setLayoutParams(params_tv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_skin_judgment_result_graph, container, false);
        doSettingDisplayParts(v);
        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CLog.d("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_TOTAL_SCORE, totalScore);
        outState.putString(ARG_KIME_SCORE, kimeScore);
        outState.putString(ARG_MOISTURE_SCORE, moistureScore);
        outState.putString(ARG_SHIMI_SCORE, shimiScore);
        outState.putString(ARG_COLOR_SCORE, colorScore);
        outState.putString(ARG_KEANA_SCORE, keanaScore);
        outState.putString(ARG_SHIWA_SCORE, shiwaScore);
        outState.putString(ARG_KIME_RANK, kimeRank);
        outState.putString(ARG_MOISTURE_RANK, moistureRank);
        outState.putString(ARG_SHIMI_RANK, shimiRank);
        outState.putString(ARG_COLOR_RANK, colorRank);
        outState.putString(ARG_KEANA_RANK, keanaRank);
        outState.putString(ARG_SHIWA_RANK, shiwaRank);
        outState.putString(ARG_GENERATION_RANKING, generationRanking);

        outState.putString(ARG_CARE_POINT_MOISTURE, moistureCarePoint);
        outState.putString(ARG_CARE_POINT_COLOR, colorCarePoint);
        outState.putString(ARG_CARE_POINT_KEANA, keanaCarePoint);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be both types, since mListener and baseActivity are the same object seen
        // through two types; a host lacking either one stops with a RuntimeException.
        if (context instanceof FragmentInteractionListener && context instanceof NavigationActivity) {
            mListener = (FragmentInteractionListener) context;
            baseActivity = (NavigationActivity)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
