/*
 * An EditText that shows one right-hand icon: with clearType 2 a tap on it empties the text, with
 * clearType 1 it switches the password between masked and plain, and with other values no icon is
 * shown. Focus and text-change callbacks decide through setVisableBtn whether the icon is drawn,
 * and onTouch treats a touch as hitting the icon by its x position alone. The masked and plain
 * input types are chosen from xmlInputType, which is read from the view when setClearType runs, so
 * the base input type must be set before that call.
 */
package com.galtavex.sdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;

/**
 * A compound component of edittext which has showing password function or
 * clear click.
 */
// clearType=0时，界面没有右边图标；clearType=1时，密码可显示隐藏，右边显示密码隐藏、显示按钮；
// clearType=2时，密码可清空，右边显示清除按钮
public class ClearAbleEditText extends EditText implements View.OnFocusChangeListener, View.OnTouchListener {
    // 清理编辑框一边的图标Type
    public int clearType = 2;
    /**
     * True while the password is shown as plain text; it picks which eye icon is drawn and which
     * way the next tap switches.
     */
    public boolean passwordVisible;
    private Drawable clearDrawable;
    private boolean hasFocus;
    private Drawable invisibleDrawable;
    private Drawable visibleDrawable;
    private boolean clearEnable = true;
    /**
     * With clearType 1 this keeps the icon on screen even when the field is unfocused or empty,
     * since setVisableBtn then ignores its argument.
     */
    private boolean alwaysShowPassword = true;
    /**
     * Only its number-class bit is tested, to choose between numeric and text password types.
     */
    private int xmlInputType = InputType.TYPE_CLASS_TEXT;
    private EditChangedListener editChangedListener = null;

    public ClearAbleEditText(Context context) {
        super(context);
        init();
    }

    public ClearAbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Only this constructor keeps the input type given in the layout attributes; the others
        // keep the TYPE_CLASS_TEXT default until setClearType runs.
        xmlInputType = this.getInputType();
    }

    public ClearAbleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (clearEnable) {
            setOnFocusChangeListener(this);
            setOnTouchListener(this);
            // Posted, so the right padding is set on the UI thread after the calls already queued
            // there, and it replaces whatever right padding was set before; at density 3 it
            // becomes 30 px.
            post(new Runnable() {
                public void run() {
                    int rightPadding = (int) (10 * AppContext.application.getResources()
                            .getDisplayMetrics().density);
                    setPadding(getPaddingLeft(), getPaddingTop(), rightPadding,
                            getPaddingBottom());
                }
            });

            // The icons are looked up by resource name through ResourceUtils, not by R constants.
            clearDrawable = getResources().getDrawable(
                    ResourceUtils.getDrawableId(AppContext.application,
                            "kw_base_ic_input_delete"));
            invisibleDrawable = getResources().getDrawable(
                    ResourceUtils.getDrawableId(AppContext.application,
                            "kw_base_ic_input_invisible"));
            visibleDrawable = getResources().getDrawable(
                    ResourceUtils.getDrawableId(AppContext.application,
                            "kw_base_ic_input_visible"));
        }
    }

    /**
     * Width of the icon that is currently shown, used by onTouch to size the tappable strip at the
     * right edge.
     */
    private int getIntrinsicWidthByType() {
        Drawable drawable = clearDrawable;
        switch (clearType) {
            case 1:
                drawable = passwordVisible ? visibleDrawable : invisibleDrawable;
                break;
            default:
                break;
        }

        return drawable.getIntrinsicWidth();
    }

    private int getUnmaskedInputType() {
        int type = InputType.TYPE_CLASS_NUMBER;
        // The number class is tested by bit mask, so numeric variations kept in the layout type
        // still count as numeric.
        if (InputType.TYPE_CLASS_NUMBER == (xmlInputType & InputType.TYPE_CLASS_NUMBER)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                this.setTransformationMethod(null);
            }
        } else {
            type = 33;
        }
        return type;
    }

    private int getMaskedInputType() {
        int type = InputType.TYPE_CLASS_NUMBER;
        if (InputType.TYPE_CLASS_NUMBER == (xmlInputType & InputType.TYPE_CLASS_NUMBER)) {
            // From Honeycomb on, masking is done by the numeric password variation; on older
            // releases the type stays plain numeric and a PasswordTransformationMethod does the
            // masking instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            } else {
                this.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
            }
        } else {
            type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        return type;
    }

    public int getClearType() {
        return clearType;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Kept so onTextChanged can tell whether the field has focus.
        this.hasFocus = hasFocus;
        if (clearEnable) {
            if (hasFocus) {
                // The icon is shown only when the field has focus and some text; losing focus
                // hides it (for clearType 1 alwaysShowPassword can still keep it).
                if (!TextUtils.isEmpty(this.getEditableText().toString())) {
                    setVisableBtn(true);
                } else {
                    setVisableBtn(false);
                }
            } else {
                setVisableBtn(false);
            }
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // Text changed while unfocused, for example by code, leaves the icon as it is.
        if (!hasFocus) {
            return;
        } else {
            if (clearEnable) {
                if (TextUtils.isEmpty(s)) {
                    setVisableBtn(false);
                } else {
                    setVisableBtn(true);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Index 2 is the right compound drawable; when none is shown, touches go to the normal
        // handling.
        if (clearEnable
                && getCompoundDrawables()[2] != null) {
            // Example: width 600, right padding 30 and a 48 px icon give a hit for any x above
            // 522.
            boolean touchable = event.getX() > (getWidth() - getPaddingRight() - getIntrinsicWidthByType());
            if (touchable) {
                int inputType;
                // Down and move events in the icon strip are consumed too, so they do not reach
                // normal handling; the action runs only on release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    switch (clearType) {
                        case 1:
                            if (passwordVisible) {
                                passwordVisible = false;
                                inputType = getMaskedInputType();
                            } else {
                                inputType = getUnmaskedInputType();
                                passwordVisible = true;
                            }
                            // Changing the input type can move the cursor, so the icon is redrawn
                            // for the new state and the cursor is put back at the end of the text.
                            setInputType(inputType);
                            setVisableBtn(true);
                            setSelection(getText().length());
                            break;

                        case 2:
                            this.getEditableText().clear();
                            break;

                        default:
                            break;
                    }

                }
                return true;
            }
        }
        // Touches outside the icon are passed to onTouchEvent, and its result is returned as this
        // listener's result.
        return super.onTouchEvent(event);
    }

    public void setAlwaysShowPasFlag(boolean alwaysShow) {
        this.alwaysShowPassword = alwaysShow;
    }

    /**
     * 设置清除按钮的类型。
     */
    public void setClearType(int type) {
        clearType = type;
        // The current input type is read again here, so a type set after inflation is used for
        // masking.
        xmlInputType = this.getInputType();
        KwLog.logDebug("ClearAbleEditText", "2iType=" + type + ",xmlInputType=" + xmlInputType);
        if (clearType == 1) {
            setInputType(getMaskedInputType());
            setAlwaysShowPasFlag(true);
            setVisableBtn(true);
        }
    }

    /**
     * 设置是否都显示清除按钮或者密码切换按钮。
     */
    public void setClearnEnable(boolean enable) {
        clearEnable = enable;
        if (!clearEnable) {
            init();
            this.invalidate();
        }
    }

    /**
     * 设置内容改变接口。
     *
     * @param listener 内容改变接口。
     */
    public void setEditChangedListener(EditChangedListener listener) {
        editChangedListener = listener;
    }

    /**
     * 设置右边按钮的显示与否，注意多次调用此方法时，显示hide类型第一次出现后会一直显示。
     */
    public void setVisableBtn(boolean visable) {
        Drawable right = null;
        switch (clearType) {
            case 1:
                Drawable dright = passwordVisible ? visibleDrawable : invisibleDrawable;
                // With alwaysShowPassword, the eye icon stays even when visable is false.
                if (visable || alwaysShowPassword)
                    right = dright;
                break;
            case 2:
                if (visable) {
                    right = clearDrawable;
                }
                break;
            default:
                break;
        }
        // The left, top and bottom drawables are passed back unchanged so only the right one is
        // replaced.
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right,
                getCompoundDrawables()[3]);
    }


    /**
     * 内容改变接口。
     */
    public interface EditChangedListener {
    }
}
