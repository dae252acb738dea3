/*
 * Shows a help image picked by the "infoKey" string extra and closes when that image is tapped.
 * onCreate inflates the layout, reads the key, and maps each known key to a fixed slot in a table
 * of drawables. An unknown key leaves the image empty and reveals a "no image" text instead. Any
 * exception during this setup is passed to ExceptionRestart.restart with the application context.
 */
package com.belnorix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorix.common.util.ExceptionRestart;

public class InfoImageActivity extends Activity implements View.OnClickListener {

    String infoKey = "";
    Bitmap bitmap, bitmap2;
    ImageView imageviewInfo;
    /**
     * Drawable table read by fixed indexes in onCreate's switch. Slots 20 and 21 hold 0 and no
     * case reads them, so BonusServices, CustomerService and Facetone use slots 22 to 24.
     */
    int[] imageviewInfoID = {R.drawable.info_1_1_video_talk_main_panel, R.drawable.info_1_2_video_message_main_panel, R.drawable.info_1_3_elevator_door_main_panel,
                                R.drawable.info_2_1_security_setup_main_panel, R.drawable.info_2_2_exchange_password_panel, R.drawable.info_2_3_warning_time_panel,
                                R.drawable.info_3_1_env_control_main_panel, R.drawable.info_3_2_env_control_signal_control_panel, R.drawable.info_3_3_env_control_schdule_main_panel,
                                R.drawable.info_4_1_env_saving_energy_mgr_main_panel,  R.drawable.info_4_2_env_saving_env_sense_panel, R.drawable.info_4_3_env_saving_interaction_main_panel,
                                R.drawable.info_5_1_info_service_community_info_list_panel, R.drawable.info_5_2_life_info_panel, R.drawable.info_5_3_car_charge_panel,
                                R.drawable.info_7_1_frabear_area_panel, R.drawable.info_7_2_shop_surround_panel,R.drawable.info_7_3_gas_clock_panel,
                                R.drawable.info_7_4_query_point_panel, R.drawable.info_7_5_survey_panel, 0,
                                0, R.drawable.info_6_1_bonus_services_panel, R.drawable.info_6_2_customer_service_panel, R.drawable.info_6_3_facetone_panel};

      @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
        setContentView(R.layout.activity_info_image);

        // If the intent carries no extras, b is null and the next line throws
        // NullPointerException, which the catch below handles.
        Bundle b = this.getIntent().getExtras();
        infoKey = b.getString("infoKey");

        // A missing key gives a null infoKey; the switch below would also throw
        // NullPointerException on a null String, so that case too reaches the catch.
        Log.d("infoKey", infoKey);
        TextView noImageView = findViewById(R.id.no_image);
        // imageviewInfo is only assigned on the line after this block, so on a fresh instance this
        // check finds null and nothing is recycled.
        if ( imageviewInfo != null ) {
            ((BitmapDrawable)(imageviewInfo.getDrawable())).getBitmap().recycle();
        }
        imageviewInfo = (ImageView) findViewById(R.id.iv_info);

        // Each case sets one drawable by index; for example "ChangePwd" selects slot 4, the
        // exchange-password panel, and "Facetone" selects slot 24.
        switch (infoKey){
            case "TabInfoVideoTalk":
                imageviewInfo.setImageResource(imageviewInfoID[0]);
                break;
            case "TabInfoVideoMessage":
                imageviewInfo.setImageResource(imageviewInfoID[1]);
                break;
            case "TabInfoElevatorDoor":
                imageviewInfo.setImageResource(imageviewInfoID[2]);
                break;
            case "SecuritySetup":
                imageviewInfo.setImageResource(imageviewInfoID[3]);
                break;
            case "ChangePwd":
                imageviewInfo.setImageResource(imageviewInfoID[4]);
                break;
            case "WarningTime":
                imageviewInfo.setImageResource(imageviewInfoID[5]);
                break;
            case "EnvControl":
                imageviewInfo.setImageResource(imageviewInfoID[6]);
                break;
            case "SignalControl":
                imageviewInfo.setImageResource(imageviewInfoID[7]);
                break;
            case "EnvSchedule":
                imageviewInfo.setImageResource(imageviewInfoID[8]);
                break;
            case "EnergyManager":
                imageviewInfo.setImageResource(imageviewInfoID[9]);
                break;
            case "EnvironmentDetect":
                imageviewInfo.setImageResource(imageviewInfoID[10]);
                break;
            case "EquipmentLinked":
                imageviewInfo.setImageResource(imageviewInfoID[11]);
                break;
            case "CommunityInfo":
                imageviewInfo.setImageResource(imageviewInfoID[12]);
                break;
            case "LifeInfo":
                imageviewInfo.setImageResource(imageviewInfoID[13]);
                break;
            case "CarCharge":
                imageviewInfo.setImageResource(imageviewInfoID[14]);
                break;
            case "FrabearArea":
                imageviewInfo.setImageResource(imageviewInfoID[15]);
                break;
            case "ShopSurround":
                imageviewInfo.setImageResource(imageviewInfoID[16]);
                break;
            case "GasClock":
                imageviewInfo.setImageResource(imageviewInfoID[17]);
                break;
            case "QueryPoint":
                imageviewInfo.setImageResource(imageviewInfoID[18]);
                break;
            case "Survey":
                imageviewInfo.setImageResource(imageviewInfoID[19]);
                break;
            case "BonusServices":
                imageviewInfo.setImageResource(imageviewInfoID[22]);
                break;
            case "CustomerService":
                imageviewInfo.setImageResource(imageviewInfoID[23]);
                break;
            case "Facetone":
                imageviewInfo.setImageResource(imageviewInfoID[24]);
                break;
            // Unmatched keys leave the ImageView without an image and show the no_image text,
            // while the click listener below is still attached.
            default:
                noImageView.setVisibility(View.VISIBLE);
        }

        // Tapping the image is the only exit this activity itself provides; onClick finishes it.
        imageviewInfo.setOnClickListener(this);

    } catch (Exception e){
        // Reached on any exception from layout inflation, reading the extras or the switch; this
        // activity is not finished here.
        ExceptionRestart.restart(getApplicationContext());
    }

    }

    @Override
    public void onClick(View v) {
        // Only the image view is handled; clicks from any other view id do nothing.
        switch (v.getId()) {

            case R.id.iv_info:
                finish();
                break;
        }
    }
}
