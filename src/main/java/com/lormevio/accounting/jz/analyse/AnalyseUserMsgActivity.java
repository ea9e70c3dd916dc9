/*
 * Collects a user's sex, birth year and province/city for one analysis activity, prefills them
 * from the server profile, and uploads them together with the user's money totals for a date
 * range. onCreate reads the activity id, name and dates from the intent extras, builds the views
 * and two bottom-sheet pickers, then loads the bundled city list and the user profile
 * asynchronously. The pickers and the profile callback write the shared location and birthYear
 * fields, and each of these writers then calls updateOkButton, which enables submission only when
 * both fields are non-empty. After a successful upload the screen finishes itself and opens the
 * result screen with the same four extras.
 */
package com.lormevio.accounting.jz.analyse;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.data.UserProfileResult;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.ui.WheelView;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnalyseUserMsgActivity extends BaseActivity implements View.OnClickListener {
    private View rootView;

    /**
     * Copied from the intent extras in onCreate and passed unchanged to the upload and to the
     * result screen's intent.
     */
    private String activityId,startDate,endDate,activityName;
    /**
     * Starts as male, matching the initial button colors set in initViews; submitAnalyse maps it
     * to 1 for male and 2 for female.
     */
    private boolean isMale=true;
    /**
     * Holds "province city" joined by one space; showCityPicker and submitAnalyse split it back on
     * that space.
     */
    private String location;
    /**
     * Decimal year text, taken from the picker's wheel text or from the profile's numeric year;
     * submitAnalyse parses it with Integer.valueOf.
     */
    private String birthYear;
    private CityPickerDialog cityPicker;
    private BirthYearPickerDialog birthYearPicker;

    /**
     * The extra keys written here must match the ones onCreate reads back.
     */
    public static Intent createIntent(Context context, String activityName, String startDate, String endDate, String activityId) {
        Intent intent = new Intent(context, AnalyseUserMsgActivity.class);
        intent.putExtra("activityName", activityName);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("activityId", activityId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse_user_msg);
        activityId=getIntent().getStringExtra("activityId");
        startDate=getIntent().getStringExtra("startDate");
        endDate=getIntent().getStringExtra("endDate");
        activityName=getIntent().getStringExtra("activityName");
        // Must run before the two loads, because their callbacks use cityPicker and rootView,
        // which initViews assigns.
        initViews();
        setTitle(activityName);
        loadCityData();
        loadUserProfile();
    }

    private void initViews(){
        rootView=findViewById(R.id.rootView);
        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView male=(TextView) ViewFinder.find(rootView,R.id.sex_male);
        TextView female=(TextView) ViewFinder.find(rootView,R.id.sex_female);
        male.setOnClickListener(this);
        female.setOnClickListener(this);

        // Each button gets its own GradientDrawable so the color filters applied in
        // updateSexButtons tint one button without affecting the other.
        GradientDrawable drawable= new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.skin_color_text_third));
        drawable.setShape(GradientDrawable.OVAL);
        male.setBackgroundDrawable(drawable);

        drawable=new GradientDrawable();
        drawable.setColor(getResources().getColor(R.color.skin_color_text_second));
        drawable.setShape(GradientDrawable.OVAL);
        female.setBackgroundDrawable(drawable);

        // Both location and birthYear are still null here, so the OK card starts disabled.
        updateOkButton();

        CardView ok=(CardView) ViewFinder.find(rootView,R.id.ok_button);
        ok.setOnClickListener(this);
        final TextView birth=(TextView) ViewFinder.find(rootView,R.id.birth_year);
        birth.setOnClickListener(this);
        final TextView locationData=(TextView) ViewFinder.find(rootView,R.id.location_data);
        locationData.setOnClickListener(this);


        // The picker reports province and city separately; joining them with a single space
        // produces the format that showCityPicker and submitAnalyse parse.
        cityPicker=new CityPickerDialog(this, new CitySelectListener() {
            @Override
            public void onCitySelected(String province, String city) {
                location=province+" "+city;
                locationData.setText(location);
                updateOkButton();
            }

        });

        birthYearPicker=new BirthYearPickerDialog(this, new YearSelectListener() {
            @Override
            public void onYearSelected(String year) {
                birthYear=year;
                birth.setText(year);
                updateOkButton();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sex_female:
                isMale=false;
                updateSexButtons();
                break;
            case R.id.sex_male:
                isMale=true;
                updateSexButtons();
                break;
            case R.id.birth_year:
                // This local shadows the birthYear field and reads the text currently shown.
                String birthYear=((TextView)v).getText().toString();
                // An empty label opens the picker at 1995; a label of "1988" opens it at 1988.
                int year=TextUtils.isEmpty(birthYear)?1995:Integer.parseInt(birthYear);
                showBirthYearPicker(year);
                break;
            case R.id.location_data:
                String currentLocation=((TextView)v).getText().toString();
                showCityPicker(currentLocation);
                break;
            case R.id.ok_button:
                submitAnalyse();
                break;
        }
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    private void updateSexButtons(){
        TextView male=(TextView) ViewFinder.find(rootView,R.id.sex_male);
        TextView female=(TextView) ViewFinder.find(rootView,R.id.sex_female);
        int maleColor=getResources().getColor(R.color.skin_color_text_third);
        int femaleColor=getResources().getColor(R.color.skin_color_text_second);
        // SRC_IN keeps the oval shape and replaces its color, so the selected sex shows the third
        // text color and the other one shows the second.
        male.getBackground().setColorFilter(isMale?maleColor:femaleColor, PorterDuff.Mode.SRC_IN);
        female.getBackground().setColorFilter(isMale?femaleColor:maleColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateOkButton(){
        CardView ok=(CardView) ViewFinder.find(rootView,R.id.ok_button);
        // Submission requires both a location and a birth year; sex always has a value because
        // isMale defaults to true.
        if (!TextUtils.isEmpty(location)&&!TextUtils.isEmpty(birthYear)){
            ok.setCardBackgroundColor(getResources().getColor(R.color.skin_color_text_third));
            ok.setEnabled(true);
        }else{
            ok.setCardBackgroundColor(getResources().getColor(R.color.skin_color_text_second));
            ok.setEnabled(false);
        }
    }

    private void loadCityData(){
        // parseCityData runs only when the Single is subscribed, so the raw resource is read
        // inside the composed chain, and the resulting map is handed to cityPicker.setCityData.
        addDisposable(Single.create(new SingleOnSubscribe<Map<String,List<String>>>(){
            @Override
            public void subscribe(SingleEmitter<Map<String, List<String>>> emitter) throws Exception {
                emitter.onSuccess(parseCityData());
            }
        }).compose(JZApp.<Map<String,List<String>>>workerSThreadChange())
                .subscribe(new Consumer<Map<String, List<String>>>() {
                    @Override
                    public void accept(Map<String, List<String>> cities) throws Exception {
                        cityPicker.setCityData(cities);
                    }
                }));
    }

    private Map<String,List<String>> parseCityData()throws IOException{
        // Expects a JSON array of provinces, each with a "value" name and a "childs" array of
        // cities that carry their own "value"; for example
        // [{"value":"A","childs":[{"value":"B"}]}] becomes {A=[B]}.
        Any any= JsonIterator.deserialize(AppUtils.readStreamToString(getResources().openRawResource(R.raw.china_cities)));
        List<Any> provinces=any.asList();
        // LinkedHashMap keeps provinces in file order, which becomes the province wheel's order; a
        // repeated province name replaces the earlier city list but keeps the earlier position.
        Map<String,List<String>> map=new LinkedHashMap<>();
        for (Any province:provinces){
            String provinceName=province.get("value").toString();
            List<Any> cities=province.get("childs").asList();
            List<String> cityNames=new ArrayList<String>(cities.size());
            for (Any city:cities)
                cityNames.add(city.get("value").toString());
            map.put(provinceName,cityNames);
        }
        return map;
    }

    private void loadUserProfile(){
        addDisposable( JZApp.getJzNetApi().getUserInfo().compose(JZApp.<NetResponse<UserProfileResult>>workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse<UserProfileResult>>() {
                    @Override
                    public void accept(NetResponse<UserProfileResult> response) throws Exception {
                        // Nothing is prefilled unless the call succeeded and carried a profile;
                        // failures are only logged by the error consumer.
                        if (response.isSuccess()&&response.getResult().getProfile()!=null){
                            UserProfileResult.UserProfile data=response.getResult().getProfile();
                            // A birth year of 0 is treated as unset, so the label keeps its empty
                            // text.
                            if (data.getBirthYear()!=0){
                                TextView birthData=(TextView) ViewFinder.find(rootView,R.id.birth_year);
                                AnalyseUserMsgActivity.this.birthYear=String.valueOf(data.getBirthYear());
                                birthData.setText(birthYear);
                            }
                            // The location is filled in only when both the province and the city
                            // are non-empty.
                            if (!TextUtils.isEmpty(data.getProvince())&&!TextUtils.isEmpty(data.getCity())){
                                TextView locationData=(TextView) ViewFinder.find(rootView,R.id.location_data);
                                location=data.getProvince()+" "+data.getCity();
                                locationData.setText(location);
                            }

                            // A sex of 1 selects male and every other value selects female;
                            // performClick goes through onClick, so isMale and the button colors
                            // both update.
                            if (data.getSex()==1){
                                ViewFinder.find(rootView,R.id.sex_male).performClick();
                            }else{
                                ViewFinder.find(rootView,R.id.sex_female).performClick();
                            }
                            // The birth year and location setters above do not call updateOkButton
                            // themselves, so the button state is refreshed once here.
                            updateOkButton();
                        }


                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("getUserInfo failed!",throwable);
                    }
                }));
    }

    /**
     * Reached only through the OK card, which updateOkButton enables only when location and
     * birthYear are both non-empty.
     */
    private void submitAnalyse(){

        final int sex=isMale?1:2;
        final int year=Integer.valueOf(birthYear);

        // For the location "A B" this yields province "A" and city "B"; only the first two
        // space-separated parts are used.
        String[] data=location.split(" ");
        final String province=data[0];
        final String city=data[1];

        // Loads per-type money totals for the current user over the date range, then chains the
        // upload so that it starts only after the totals are available.
        addDisposable(DataManager.getInstance().getChargeService()
                .getTypeMoneyInRange(this, JZApp.getCurrentUserId(), startDate, endDate)
                .flatMap(new Function<SparseArray<Double>, Single<NetResponse>>() {
                    @Override
                    public Single<NetResponse> apply(SparseArray<Double> moneyArray) throws Exception {
                        // Keys missing from the SparseArray default to 0; note that
                        // uploadAnalyseData receives investMoney before loanMoney, which differs
                        // from the order they are read here.
                        double expenditure=moneyArray.get(-1,0d);
                        double income=moneyArray.get(-2,0d);
                        double creditMoney=moneyArray.get(3,0d);
                        double loanMoney=moneyArray.get(2,0d);
                        double investMoney=moneyArray.get(1,0d);

                        return JZApp.getJzNetApi().uploadAnalyseData(activityId,expenditure,income,creditMoney,investMoney,loanMoney,sex,year,province,city);
                    }
                })
                .compose(JZApp.<NetResponse>workerSIOThreadChange()).subscribe(new Consumer<NetResponse>() {
                            @Override
                            public void accept(NetResponse response) throws Exception {
                                // On success the screen calls BaseActivity.finishActivity for
                                // AnalyseChargeActivity, finishes itself, and then starts the
                                // result screen with the same name, dates and activity id.
                                if (response.isSuccess()){
                                    BaseActivity.finishActivity(AnalyseChargeActivity.class, false);
                                    finish();
                                    startActivity(AnalyseResultActivity.createIntent(getActivity(), activityName,startDate,endDate,activityId));
                                }
                                else{
                                    // A server-side rejection shows the returned code and
                                    // description, while transport errors reach the second
                                    // consumer and show a generic retry message.
                                    showToast("提交失败！code="+response.getCode()+"; desc="+response.getDesc());
                                }
                            }
                        }
                , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                log.d("uploadAnalyseData failed!",throwable);
                                showToast("提交失败! 请重试");
                            }
                        }));

    }

    /**
     * The wheel is positioned before show so the sheet opens on the requested year.
     */
    private void showBirthYearPicker(int currentYear){
        birthYearPicker.setCurrentYear(currentYear);
        birthYearPicker.show();
    }

    // location text has the form "province city"
    private void showCityPicker(String location){
        String province=null,city=null;
        // The bounds check requires text on both sides of the first space; "A B" gives province
        // "A" and city "B", while " B" or "A " leaves both null, so no selection is applied and
        // the picker opens at its current position.
        if (!TextUtils.isEmpty(location)){
            int index=location.indexOf(' ');
            if (index>0&&index<location.length()-1){
                province=location.substring(0,index);
                city=location.substring(index+1);
            }
        }
        if (!TextUtils.isEmpty(province))
            cityPicker.setSelection(province,city);
        cityPicker.show();
    }


    /**
     * Reuses the city picker layout as a year picker by retitling it, using only the first wheel,
     * and hiding the second.
     */
    private static class BirthYearPickerDialog extends BottomSheetDialog {

        WheelView yearWheel;

        BirthYearPickerDialog(@NonNull Context context, final YearSelectListener listener) {
            super(context);
            setContentView(R.layout.view_city_picker);
            ((TextView)findViewById(R.id.location_title)).setText("出生年份");
            yearWheel=(WheelView) findViewById(R.id.location_1);
            WheelView unUse=(WheelView) findViewById(R.id.location_2);
            // Date.getYear counts from 1900, so adding 1900 gives the calendar year; the list runs
            // from 1960 to that year inclusive, which is maxYear minus 1959 entries.
            int maxYear=new Date().getYear()+1900;
            List<String> years=new ArrayList<String>(maxYear-1960+1);
            for (int i=1960;i<=maxYear;i++){
                years.add(String.valueOf(i));
            }
            yearWheel.setData(years);
            unUse.setVisibility(View.GONE);
            findViewById(R.id.location_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            findViewById(R.id.location_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the wheel's current text as it is; the sheet closes whether or not a
                    // listener was given.
                    if (listener!=null)
                        listener.onYearSelected(yearWheel.getCurrentText());
                    dismiss();
                }
            });
        }

        void setCurrentYear(int year){
            yearWheel.setCurrentPos(String.valueOf(year),false);
        }
    }


    /**
     * City data arrives asynchronously after construction, so this dialog holds both the data and
     * a requested selection until setCityData can apply them.
     */
    private static class CityPickerDialog extends BottomSheetDialog {



        private CitySelectListener listener;
        private WheelView provinceWheel,cityWheel;
        private  Map<String,List<String>> cityData;

        private String selectedProvince,selectedCity;


        CityPickerDialog(@NonNull Context context, CitySelectListener listener) {
            super(context);
            this.listener=listener;
            init(context);
        }


        private void init(@NonNull Context context){
            setContentView(R.layout.view_city_picker);
            provinceWheel=(WheelView) findViewById(R.id.location_1);
            cityWheel=(WheelView) findViewById(R.id.location_2);
            // Each province change refills the city wheel with that province's cities; changes are
            // ignored while no data has been loaded.
            provinceWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
                @Override
                public void onDateSelected() {
                    if (cityData==null)
                        return;
                    String province=provinceWheel.getCurrentText();
                    cityWheel.setData(cityData.get(province));
                }
            });

            findViewById(R.id.location_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            findViewById(R.id.location_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Until the city data arrives, OK neither reports a selection nor dismisses
                    // the sheet.
                    if (cityData!=null&&listener!=null) {
                        listener.onCitySelected(provinceWheel.getCurrentText(), cityWheel.getCurrentText());
                        dismiss();
                    }
                }
            });

        }

        /**
         * Fills the province wheel in map order, loads the cities of whichever province the wheel
         * then shows, and reapplies any stored selection.
         */
        public void setCityData(Map<String,List<String>> cityData){
            this.cityData=cityData;
            List<String> provinces=new ArrayList<>(cityData.keySet());
            provinceWheel.setData(provinces);
            cityWheel.setData(cityData.get(provinceWheel.getCurrentText()));
            if (!TextUtils.isEmpty(selectedProvince))
                setSelection(selectedProvince,selectedCity);
        }


        /**
         * The wheels are positioned by matching text, first the province and then the city.
         */
        private void setSelection(String province, String city){
            if (this.cityData!=null){
                this.selectedProvince=province;
                this.selectedCity=city;
            }

            // The city is positioned only when the province is non-empty, and only if the city
            // itself is also non-empty.
            if (!TextUtils.isEmpty(province)){
                provinceWheel.setCurrentPos(province,false);
                if (!TextUtils.isEmpty(city))
                    cityWheel.setCurrentPos(city,false);
            }
        }
    }

    /**
     * Implemented inline in initViews to store the joined location, update its label, and refresh
     * the OK button.
     */
    interface CitySelectListener {
        void onCitySelected(String province, String city);
    }

    /**
     * Implemented inline in initViews to store the year text, update its label, and refresh the OK
     * button.
     */
    interface YearSelectListener{
        void onYearSelected(String year);
    }
}
