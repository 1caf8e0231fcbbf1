/*
 * Wires ControlActivity's annotated fields and click handlers to views found under a root view,
 * and undoes that wiring on unbind. The constructor fills each field with a required view. It then
 * gives each of the six speed and distance check boxes a debounced click listener that casts the
 * clicked view to CheckBox and calls changeSpeedRadios or changeDisRadios. It keeps those six
 * views so unbind can remove their listeners before nulling every bound field and the target.
 * re_back_btn is not handled here; the activity finds it itself.
 */
package evbenor.com.mkslaser.Activitys;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.SeekbarItem;

public class ControlActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a second unbind finds it null and throws.
   */
  private ControlActivity target;

  /**
   * Kept only so unbind can remove the click listeners set in the constructor.
   */
  private View control_slow_view;
  private View control_mid_view;
  private View control_fast_view;
  private View control_s_radio_view;
  private View control_m_radio_view;
  private View control_l_radio_view;

  /**
   * Binds against the whole window, using the decor view as the root for every id lookup.
   */
  public ControlActivity_ViewBinding(ControlActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ControlActivity_ViewBinding(final ControlActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if an id is absent under source, naming the field in the message, so
    // a layout mismatch fails at bind time rather than as a null field later.
    target.x_add_btn = Utils.findRequiredView(source, R.id.x_add, "field 'x_add_btn'");
    target.y_add_btn = Utils.findRequiredView(source, R.id.y_add, "field 'y_add_btn'");
    target.x_sub_btn = Utils.findRequiredView(source, R.id.x_sub, "field 'x_sub_btn'");
    target.y_sub_btn = Utils.findRequiredView(source, R.id.y_sub, "field 'y_sub_btn'");
    target.control_home_btn = Utils.findRequiredView(source, R.id.control_home, "field 'control_home_btn'");
    target.control_local_btn = Utils.findRequiredView(source, R.id.control_local, "field 'control_local_btn'");
    target.control_lighton_btn = Utils.findRequiredView(source, R.id.control_lighton, "field 'control_lighton_btn'");
    target.control_lightoff_btn = Utils.findRequiredView(source, R.id.control_lightoff, "field 'control_lightoff_btn'");
    target.control_coolon_btn = Utils.findRequiredView(source, R.id.control_coolon, "field 'control_coolon_btn'");
    target.control_cooloff_btn = Utils.findRequiredView(source, R.id.control_cooloff, "field 'control_cooloff_btn'");
    // The AsType variants also check the found view's class and fail when it does not match.
    target.control_x_view = Utils.findRequiredViewAsType(source, R.id.control_x, "field 'control_x_view'", TextView.class);
    target.control_y_view = Utils.findRequiredViewAsType(source, R.id.control_y, "field 'control_y_view'", TextView.class);
    target.control_s_view = Utils.findRequiredViewAsType(source, R.id.control_s_text, "field 'control_s_view'", TextView.class);
    target.seekBar_pwm_bar = Utils.findRequiredViewAsType(source, R.id.seekBar_pwm, "field 'seekBar_pwm_bar'", SeekbarItem.class);
    target.seekBar_printspeed_bar = Utils.findRequiredViewAsType(source, R.id.seekBar_printspeed, "field 'seekBar_printspeed_bar'", SeekbarItem.class);
    target.seekBar_movespeed_bar = Utils.findRequiredViewAsType(source, R.id.seekBar_movespeed, "field 'seekBar_movespeed_bar'", SeekbarItem.class);
    view = Utils.findRequiredView(source, R.id.control_slow, "method 'changeSpeedRadios'");
    control_slow_view = view;
    // DebouncingOnClickListener ignores further clicks until the previous one has been processed,
    // so a rapid double tap does not call the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam fails with a message naming changeSpeedRadios if the clicked view is not a
        // CheckBox.
        target.changeSpeedRadios(Utils.castParam(p0, "doClick", 0, "changeSpeedRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_mid, "method 'changeSpeedRadios'");
    control_mid_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSpeedRadios(Utils.castParam(p0, "doClick", 0, "changeSpeedRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_fast, "method 'changeSpeedRadios'");
    control_fast_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSpeedRadios(Utils.castParam(p0, "doClick", 0, "changeSpeedRadios", 0, CheckBox.class));
      }
    });
    // The distance boxes follow the same pattern but call changeDisRadios.
    view = Utils.findRequiredView(source, R.id.control_s, "method 'changeDisRadios'");
    control_s_radio_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDisRadios(Utils.castParam(p0, "doClick", 0, "changeDisRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_m, "method 'changeDisRadios'");
    control_m_radio_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDisRadios(Utils.castParam(p0, "doClick", 0, "changeDisRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_l, "method 'changeDisRadios'");
    control_l_radio_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDisRadios(Utils.castParam(p0, "doClick", 0, "changeDisRadios", 0, CheckBox.class));
      }
    });

    // Lists keep layout order slow, mid, fast and s, m, l; every view here is required, so none is
    // null and each list holds three entries for the activity to pass to CheckBoxUtil.
    target.speedRadios = Utils.listFilteringNull(
        Utils.<CheckBox>findRequiredViewAsType(source, R.id.control_slow, "field 'speedRadios'", CheckBox.class), Utils.<CheckBox>findRequiredViewAsType(source, R.id.control_mid, "field 'speedRadios'", CheckBox.class), Utils.<CheckBox>findRequiredViewAsType(source, R.id.control_fast, "field 'speedRadios'", CheckBox.class));
    target.disRadios = Utils.listFilteringNull(
        Utils.<CheckBox>findRequiredViewAsType(source, R.id.control_s, "field 'disRadios'", CheckBox.class), Utils.<CheckBox>findRequiredViewAsType(source, R.id.control_m, "field 'disRadios'", CheckBox.class), Utils.<CheckBox>findRequiredViewAsType(source, R.id.control_l, "field 'disRadios'", CheckBox.class));
  }

  @Override
  public void unbind() {
    ControlActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the activity's view references leaves every bound field null after unbind.
    target.x_add_btn = null;
    target.y_add_btn = null;
    target.x_sub_btn = null;
    target.y_sub_btn = null;
    target.control_home_btn = null;
    target.control_local_btn = null;
    target.control_lighton_btn = null;
    target.control_lightoff_btn = null;
    target.control_coolon_btn = null;
    target.control_cooloff_btn = null;
    target.control_x_view = null;
    target.control_y_view = null;
    target.control_s_view = null;
    target.seekBar_pwm_bar = null;
    target.seekBar_printspeed_bar = null;
    target.seekBar_movespeed_bar = null;
    target.speedRadios = null;
    target.disRadios = null;

    // Detaching the listeners stops these views from calling back into the activity.
    control_slow_view.setOnClickListener(null);
    control_slow_view = null;
    control_mid_view.setOnClickListener(null);
    control_mid_view = null;
    control_fast_view.setOnClickListener(null);
    control_fast_view = null;
    control_s_radio_view.setOnClickListener(null);
    control_s_radio_view = null;
    control_m_radio_view.setOnClickListener(null);
    control_m_radio_view = null;
    control_l_radio_view.setOnClickListener(null);
    control_l_radio_view = null;
  }
}
