/*
 * Connects FilterActivity's views for ButterKnife.bind. It finds the reset button and the four
 * filter checkboxes in a source view, stores them in the activity's style_reset and radios fields,
 * and attaches click listeners that call clickReset or changeRadios. If any required view is
 * missing, binding fails at once. unbind undoes this exactly once, clearing the fields and
 * detaching the listeners.
 */
package evbenor.com.mkslaser.Activitys;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import evbenor.com.mkslaser.R;

public class FilterActivity_ViewBinding implements Unbinder {
  private FilterActivity target;

  private View style_reset_view;

  private View filter_gray_view;

  private View filter_black_view;

  private View filter_sketch_view;

  private View filter_dither_view;

  public FilterActivity_ViewBinding(FilterActivity target) {
    // Searches the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public FilterActivity_ViewBinding(final FilterActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.style_reset, "field 'style_reset' and method 'clickReset'");
    target.style_reset = Utils.castView(view, R.id.style_reset, "field 'style_reset'", Button.class);
    style_reset_view = view;
    // The debouncing listener drops repeat clicks that come in rapid succession, so a double tap
    // does not reset twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickReset();
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_gray, "method 'changeRadios'");
    filter_gray_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The tapped view is cast to CheckBox and passed on, so changeRadios knows which box to
        // check.
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_black, "method 'changeRadios'");
    filter_black_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_sketch, "method 'changeRadios'");
    filter_sketch_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_dither, "method 'changeRadios'");
    filter_dither_view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    // radios keeps the order gray, black, sketch, dither, with any null entries left out.
    target.radios = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.filter_gray, "field 'radios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.filter_black, "field 'radios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.filter_sketch, "field 'radios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.filter_dither, "field 'radios'", CheckBox.class));
  }

  @Override
  public void unbind() {
    FilterActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.style_reset = null;
    target.radios = null;

    // Detaching the listeners stops these views from calling into the activity after unbinding.
    style_reset_view.setOnClickListener(null);
    style_reset_view = null;
    filter_gray_view.setOnClickListener(null);
    filter_gray_view = null;
    filter_black_view.setOnClickListener(null);
    filter_black_view = null;
    filter_sketch_view.setOnClickListener(null);
    filter_sketch_view = null;
    filter_dither_view.setOnClickListener(null);
    filter_dither_view = null;
  }
}
