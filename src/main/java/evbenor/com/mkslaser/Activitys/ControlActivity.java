/*
 * Drives a manual control screen for a laser engraver. Jog, home, locate, light and cooling
 * buttons and a power slider become command lines through engraveUtils.string2Command. Those lines
 * go out over Wi‑Fi through NettyClient or over Bluetooth through BluetoothService, as
 * Constants.IS_WIFI chooses. Replies arrive as messages on the static mMainHandler, which tracks
 * connection state and, for data messages, refreshes position, power and the slider from the
 * shared Constants.currentLaserInfo. Commands need both isConnect and a laserInfo reference, which
 * only a handled data message fills; the print-speed slider is saved and restored across pause and
 * resume.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.CheckBoxUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.SeekbarItem;

public class ControlActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Not annotated, so ButterKnife leaves it null; initWidget looks it up by id, and that has to
     * happen before initWidgetListener attaches its click listener.
     */
    private View re_back_btn;

    @BindView(R.id.x_add)
    View x_add_btn;

    @BindView(R.id.y_add)
    View y_add_btn;

    @BindView(R.id.x_sub)
    View x_sub_btn;

    @BindView(R.id.y_sub)
    View y_sub_btn;


    @BindView(R.id.seekBar_pwm)
    SeekbarItem seekBar_pwm_bar;

    @BindView(R.id.seekBar_printspeed)
    SeekbarItem seekBar_printspeed_bar;

    @BindView(R.id.seekBar_movespeed)
    SeekbarItem seekBar_movespeed_bar;

    @BindView(R.id.control_home)
    View control_home_btn;

    @BindView(R.id.control_local)
    View control_local_btn;

    @BindView(R.id.control_lighton)
    View control_lighton_btn;

    @BindView(R.id.control_lightoff)
    View control_lightoff_btn;

    @BindView(R.id.control_coolon)
    View control_coolon_btn;

    @BindView(R.id.control_cooloff)
    View control_cooloff_btn;

    @BindView(R.id.control_x)
    TextView control_x_view;

    @BindView(R.id.control_y)
    TextView control_y_view;

    @BindView(R.id.control_s_text)
    TextView control_s_view;

    /**
     * Only assigned in dealMassage, from Constants.currentLaserInfo; until a data message has been
     * handled it stays null and sendCommand drops every command.
     */
    private LaserInfo laserInfo;

    /**
     * Holds the speed selection as returned by CheckBoxUtil.getOne; it starts at 1, which
     * initWidget uses to pre-check a box.
     */
    private String controlTag = "1";

    /**
     * Parsed as an index into the three-entry distance array in sendCommand, so it must stay
     * within 0 to 2.
     */
    private String disTag = "1";

    private boolean isConnect;

    /**
     * Slider value last released by the user; this is what a power command sends.
     */
    private int pwmBar_value = 100;

    /**
     * Last printing power parsed from a status report, reused in dealMassage when a report carries
     * none.
     */
    private int last_pwmBar_value = 100;

    /**
     * True while the power slider is being dragged, so incoming status does not move the thumb
     * under the user's finger.
     */
    private boolean dragging_pwmBar = false;

    /**
     * Set by setSocketHandel and cleared in onPause; data messages are ignored while it is false,
     * so a paused screen does not update its views.
     */
    private boolean isActive = false;

    /**
     * Static so it can be handed to the connection singletons; each new instance of this activity
     * replaces it with its own handler.
     */
    public static Handler mMainHandler;

    @BindViews({R.id.control_slow, R.id.control_mid, R.id.control_fast})
    List<CheckBox> speedRadios;

    @BindViews({R.id.control_s, R.id.control_m, R.id.control_l})
    List<CheckBox> disRadios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        ButterKnife.bind(this);
        // Runs before mMainHandler is assigned below, so here getInstance receives whatever the
        // static field holds; onResume calls it again once this activity's handler exists.
        setSocketHandel();
        initWidget();
        initWidgetListener();
        mMainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Cases 6, 7 and 0 only update isConnect and show the matching toast; case 5
                // carries received text in msg.obj; any other code is ignored.
                switch (msg.what){
                    case 7:
                        isConnect = false;
                        Toast.makeText(ControlActivity.this, R.string.disconnect,Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        isConnect = true;
                        Toast.makeText(ControlActivity.this, R.string.connectSuccess,Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        isConnect = false;
                        Toast.makeText(ControlActivity.this, R.string.connectFail,Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        if (isActive){
                           dealMassage(msg.obj.toString());
                        }
                        break;
                    default:
                        break ;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        Log.i("ControlActivity", "onResume");
        super.onResume();
        // Sets isActive again after onPause cleared it and re-reads the connection status from the
        // active transport.
        setSocketHandel();
        // Restores the print-speed slider from the value savePrintSpeed stored.
        updatePrintSpeed();

    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // Saved here as well as in onDestroy, so the value persists even when the activity is only
        // paused.
        savePrintSpeed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        savePrintSpeed();
    }

    /**
     * Stores the print-speed slider as a string under PrintSpeed in the MKSLASER preferences;
     * commit writes synchronously, so the value is stored before updatePrintSpeed can read it.
     */
    private void savePrintSpeed() {
        int printSpeed = seekBar_printspeed_bar.getSeekBarProgress();
        SharedPreferences share_ble = getSharedPreferences("MKSLASER", Activity.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = share_ble.edit();
        editor.putString("PrintSpeed", String.valueOf(printSpeed));
        editor.commit();
    }

    /**
     * Defaults to 300 when nothing was stored; a stored value must parse as an integer or parseInt
     * throws.
     */
    private void updatePrintSpeed() {
        SharedPreferences sp = getSharedPreferences("MKSLASER", Activity.MODE_MULTI_PROCESS);
        String printSpeed = sp.getString("PrintSpeed", "300");
        seekBar_printspeed_bar.setSeekBarProgress(Integer.parseInt(printSpeed));
    }


    /**
     * Marks the screen active and asks the transport chosen by Constants.IS_WIFI for its
     * connection state, passing mMainHandler to getInstance.
     */
    public void setSocketHandel() {
        isActive = true;
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BluetoothService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * The received text is only checked for ok; every displayed value comes from
     * Constants.currentLaserInfo.
     */
    private void dealMassage(String receData) {
        laserInfo = Constants.currentLaserInfo;
        // Without a status nothing is refreshed and isConnect is left as it was.
        if (laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
            return;
        }

        // Any status report shows the link is up, even if the connect message was never seen.
        isConnect = true;
        if (laserInfo.getxPos() != null) {
            control_x_view.setText(laserInfo.getxPos());
        }
        if (laserInfo.getyPos() != null) {
            control_y_view.setText(laserInfo.getyPos());
        }
        if (laserInfo.getPower() != null) {
            control_s_view.setText(laserInfo.getPower());
        }

        if (receData.contains("ok")) {
            Toast.makeText(this, R.string.optSuccess,Toast.LENGTH_SHORT).show();
        }

        // A missing printing power is filled with the last known value. For example, with
        // last_pwmBar_value 100 and no power in the report, the slider is set back to 100.
        if (laserInfo.getPrintingPower() == null) {
            laserInfo.setPrintingPower(String.valueOf(last_pwmBar_value));
        }

        // An empty string passes the null check above and would fail parseInt, so it stops the
        // refresh here.
        if (laserInfo.getPrintingPower() == null || laserInfo.getPrintingPower().isEmpty()) {
            return;
        }

        last_pwmBar_value = Integer.parseInt(laserInfo.getPrintingPower());

        // While dragging, only last_pwmBar_value is updated and the slider is left to the user.
        if (!dragging_pwmBar) {
            seekBar_pwm_bar.setSeekBarProgress(Integer.parseInt(laserInfo.getPrintingPower()));
        }

    }

    private void initWidgetListener() {

        re_back_btn.setOnClickListener(this);
        x_add_btn.setOnClickListener(this);
        y_add_btn.setOnClickListener(this);
        x_sub_btn.setOnClickListener(this);
        y_sub_btn.setOnClickListener(this);
        control_home_btn.setOnClickListener(this);
        control_local_btn.setOnClickListener(this);
        control_lighton_btn.setOnClickListener(this);
        control_lightoff_btn.setOnClickListener(this);
        control_coolon_btn.setOnClickListener(this);
        control_cooloff_btn.setOnClickListener(this);

        // Action 1 marks a drag in progress; action 0 ends it, stores the progress and sends it as
        // a power command; any other action is ignored.
        seekBar_pwm_bar.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {
            @Override
            public void ChangeItem(int action, int progress) {
                Log.i("--seekBar_pwm_bar---", "ChangeItem: ----" + progress);
                if (action == 0) {
                    dragging_pwmBar = false;
                    pwmBar_value = progress;
                    sendCommand("power");
                } else if (action == 1) {
                    dragging_pwmBar = true;
                }
            }
        });
    }

    private void initWidget() {
        re_back_btn = findViewById(R.id.re_back_btn);

        // Pre-checks the boxes matching the starting tags.
        CheckBoxUtil.checkOne(speedRadios,controlTag);
        CheckBoxUtil.checkOne(disRadios,disTag);

        // Starting jog speed for move commands.
        seekBar_movespeed_bar.setSeekBarProgress(600);


    }

    /**
     * Builds a CommandSetInfo for the option, turns it into a line with string2Command and writes
     * it to the active transport; an empty line means nothing is sent.
     */
    private void sendCommand(String command) {

        if (!isConnect){
            Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        // laserInfo is only set by dealMassage, so commands are refused until the first status
        // report has been handled.
        if (laserInfo == null) {
            Log.e("sendCommand", "sendCommand--laserInfo-error");
            return;
        }
        //设置功率调节的单独发送
        if (command.equals("power")) {
            // Power commands carry the new slider value and the currently reported printing power,
            // with no speed or distance.
            String gcodeLine = "";
            CommandSetInfo commandSetInfo = new CommandSetInfo();
            commandSetInfo.setOption(command);
            commandSetInfo.setPower(String.valueOf(pwmBar_value));
            commandSetInfo.setCurrentPower(laserInfo.getPrintingPower());
            gcodeLine = engraveUtils.string2Command(commandSetInfo);
            if (!gcodeLine.equals("")) {
                if (Constants.IS_WIFI) {
                    // Wi‑Fi sends the line as bytes in the platform default charset, while
                    // Bluetooth takes the string itself.
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(gcodeLine.getBytes(), null);
                } else {
                    BluetoothService.getInstance(mMainHandler).writeData(gcodeLine);
                }
            }
        } else {
            String gcodeLine = "";
            CommandSetInfo commandSetInfo = new CommandSetInfo();
            commandSetInfo.setOption(command);
            // Jog and other commands take their speed from the move-speed slider.
            commandSetInfo.setSpeed(String.valueOf(seekBar_movespeed_bar.getSeekBarProgress()));
            // The jog distance follows the distance boxes: short 1, medium 10 (the default), long 100.
            commandSetInfo.setDistance(new String[]{"1", "10", "100"}[Integer.parseInt(disTag)]);
            gcodeLine = engraveUtils.string2Command(commandSetInfo);
            if (!gcodeLine.equals("")) {
                if (Constants.IS_WIFI) {
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(gcodeLine.getBytes(), null);
                } else {
                    BluetoothService.getInstance(mMainHandler).writeData(gcodeLine);
                }
            }
        }

    }

    @Override
    public void onClick(final View v) {
        // The back button must work while disconnected; every other button is refused with a
        // toast.
        if (!isConnect && v.getId() != R.id.re_back_btn){
            Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;

            case R.id.x_add:
                sendCommand("x_add");
                break;
            case R.id.y_add:
                sendCommand("y_add");

                break;
            case R.id.x_sub:
                sendCommand("x_sub");

                break;
            case R.id.y_sub:
                sendCommand("y_sub");

                break;

            case R.id.control_home:
                sendCommand("home");

                break;
            case R.id.control_local:
                sendCommand("locat");

                break;
            case R.id.control_lighton:
                // Light and cooling each have an on and an off button; showing one and hiding the
                // other makes each pair act as a toggle.
                control_lighton_btn.setVisibility(View.GONE);
                control_lightoff_btn.setVisibility(View.VISIBLE);
                sendCommand("weaklight");
                break;
            case R.id.control_lightoff:
                control_lighton_btn.setVisibility(View.VISIBLE);
                control_lightoff_btn.setVisibility(View.GONE);
                sendCommand("offlight");

                break;

            case R.id.control_coolon:
                control_coolon_btn.setVisibility(View.GONE);
                control_cooloff_btn.setVisibility(View.VISIBLE);
                sendCommand("oncool");

                break;
            case R.id.control_cooloff:
                control_coolon_btn.setVisibility(View.VISIBLE);
                control_cooloff_btn.setVisibility(View.GONE);
                sendCommand("offcool");

                break;


        }
    }

    /**
     * Unchecking every box and then checking the clicked one makes the three boxes act as one
     * radio group; controlTag is then read back from the list.
     */
    @OnClick({R.id.control_slow, R.id.control_mid, R.id.control_fast})
    void changeSpeedRadios(CheckBox check) {
        CheckBoxUtil.unCheck(speedRadios);
        check.setChecked(true);
        controlTag = CheckBoxUtil.getOne(speedRadios);
    }

    /**
     * Same radio behaviour for distance; the new disTag is used by the next jog command.
     */
    @OnClick({R.id.control_s, R.id.control_m, R.id.control_l})
    void changeDisRadios(CheckBox check) {
        CheckBoxUtil.unCheck(disRadios);
        check.setChecked(true);
        disTag = CheckBoxUtil.getOne(disRadios);
    }
}
