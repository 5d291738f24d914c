/*
 * Connects native game code to an on-screen text entry overlay: the native side calls _show,
 * _updateContent and _hide, and each call is posted to the UI thread. The first show builds a
 * full-screen overlay that holds an edit field and a confirm button, then asks the input method to
 * show the soft keyboard. Text edits, confirm presses and completion go back to native code
 * through callbacks that take the system's native pointer. A layout listener on the edit field
 * watches the overlay's screen position to tell when the keyboard has opened and later closed; on
 * close it hides the overlay and reports completion. Engine state reports create and destroy the
 * native counterpart and hide the soft keyboard on teardown.
 */
package com.syvonix.lib.game.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.KeyboardJNI;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class KeyboardModule extends KeyboardJNI {
    private final Context context;
    private final ViewGroup container;
    private final GameSystemJNI system;
    /**
     * Set only when the locale's country matches "cn" in any letter case, for example "CN"; it
     * picks the language of the confirm button label in setConfirmType.
     */
    private boolean isChinese;

    public KeyboardModule(GameSystemJNI system, ViewGroup container) {
        this.context = system.getActivity();
        this.container = container;
        if (context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("cn")) {
            isChinese = true;
        }
        this.system = system;
        // A (0, 1) progress report creates the native keyboard object and any report with a total
        // of 0 destroys it. A completion with a total of 0 also hides the soft keyboard, so the
        // keyboard does not stay up after teardown.
        this.system.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgress(int p, int t) {
                if (p == 0 && t == 1) {
                    nativeCreate(KeyboardModule.this.system.getNativePtr());
                } else if (t == 0) {
                    nativeDestroy(KeyboardModule.this.system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int p, int t, Throwable e) {
                Log.e("fin_keyboard_java", "ModuleKeyboard onFailure:" + e);
            }

            @Override
            public void onComplete(int p, int t) {
                if (t == 0) {
                    hideSoftInput();
                }
            }
        });
    }

    @Override
    protected void _show(final String text, final String confirmType, final String inputType, final int maxLength,
            final boolean editKeepOpen, final boolean keepOpen) {
        // All view work runs on the UI thread, so this native entry point returns before show has
        // run.
        KeyboardModule.this.system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(text, confirmType, inputType, maxLength, editKeepOpen, keepOpen);
            }
        });
    }

    @Override
    protected void _updateContent(final String value) {
        this.system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // inputView exists only after the first show builds the overlay, so updates sent
                // before that are logged and dropped.
                if (KeyboardModule.this.inputView == null) {
                    Log.e("fin_keyboard_java", "updateKeyboard failed, call showKeyboard firstly!");
                    return;
                }
                // While input is active the text watcher is attached, so this text is also
                // reported back through nativeOnInputChanged.
                inputView.setText(value);
            }
        });
    }

    @Override
    protected void _hide() {
        this.system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * finishInput detaches the listeners and reports completion before the soft keyboard is
     * hidden. If no overlay was ever built, only the soft keyboard is hidden.
     */
    private void dismiss() {
        if (inputView != null) {
            inputView.finishInput();
        }
        hideSoftInput();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            Log.w("fin_keyboard_java", "can not open keyboard due to Context.INPUT_METHOD_SERVICE called error");
            return;
        }
        // SHOW_FORCED asks for the keyboard even without a user request. show calls this only
        // after setup has given the field focus.
        imm.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
        Log.d("fin_keyboard_java", "show soft input");
    }

    @SuppressLint("AppCompatCustomView")
    class KeyboardEditText extends EditText {

        private final TextWatcher textWatcher;
        private final Paint paint;
        private boolean keepOpen = false;
        /**
         * setup sets 0, the layout listener moves 0 to 1 once the keyboard is seen, and complete
         * returns to -1.
         */
        private int keyboardState = -1; // -1: idle, 0: waiting for keyboard, 1: keyboard open
        /**
         * Integer.MAX_VALUE never equals a real screen y, so the first layout after a reset always
         * counts as a change.
         */
        private int lastKeyboardTop = Integer.MAX_VALUE;
        private int stableFrames = 0;
        /**
         * A position counts only once it has settled. For example, with the overlay top at 800 the
         * first callback stores 800 and requests layout; the second sees 800 again, raises
         * stableFrames to 1 and requests layout; the third acts on it. Each requestLayout triggers
         * another callback, and the reset after acting ends the loop until the next real layout. A
         * settled top of 0 is read as keyboard hidden and any other value as keyboard shown.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] tl = new int[2];
                rootLayout.getLocationOnScreen(tl);
                int keyboardTop = tl[1];
                if (keyboardTop == lastKeyboardTop) {
                    if (stableFrames == 1) {
                        // A settled 0 completes input only if the keyboard was already seen open.
                        // While it is still waiting (state 0), the keyboard not having appeared
                        // yet does not end input.
                        if (keyboardTop == 0) {
                            if (keyboardState == 1) {
                                complete();
                            }
                        } else {
                            if (keyboardState == 0) {
                                keyboardState = 1;
                                Log.d("fin_keyboard_java", "keyboard opened");
                            }
                        }
                        lastKeyboardTop = Integer.MAX_VALUE;
                        stableFrames = 0;
                    } else {
                        stableFrames++;
                        rootLayout.requestLayout();
                        Log.d("fin_keyboard_java", "keyboard request layout");
                    }
                } else {
                    lastKeyboardTop = keyboardTop;
                    stableFrames = 0;
                    rootLayout.requestLayout();
                    Log.d("fin_keyboard_java", "keyboard request layout");
                }
            }
        };

        /**
         * The underline paint uses the button's normal green. The watcher is built once so that
         * setup and finishInput attach and remove the same instance.
         */
        KeyboardEditText(Context context) {
            super(context);
            setBackground(null);
            paint = new Paint();
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(normalColor);
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    nativeOnInputChanged(system.getNativePtr(), s.toString());
                }
            };
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The listener is registered only while attached and is removed in
            // onDetachedFromWindow with the same field instance.
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The line sits just above the bottom padding. For example, a height of 100 with a
            // bottom padding of 20 puts it at y = 100 - 10 - 2 = 88. Starting at getScrollX keeps
            // the line across the visible width when text scrolls sideways. It is drawn before
            // super.onDraw so the text paints over it.
            int paddingBottom = getPaddingBottom();
            float padding = paddingBottom / 2f;
            float left = getScrollX();
            float bottom = getHeight() - padding - 2;
            float right = left + getWidth();
            float top = bottom;
            canvas.drawLine(left, bottom, right, top, this.paint);
            super.onDraw(canvas);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The back key is caught before the input method gets it, so input completes and the
            // overlay hides. The super call still lets the key go on to the input method.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                KeyboardModule.this.dismiss();
            }
            return super.onKeyPreIme(keyCode, event);
        }

        /**
         * Reached from finishInput and from the layout listener when the keyboard closes. Making
         * the overlay invisible is what the focus listener in addInputView checks to see that
         * input has already ended.
         */
        private void complete() {
            keyboardState = -1;
            rootLayout.setVisibility(View.INVISIBLE);
            KeyboardModule.this.nativeOnComplete(KeyboardModule.this.system.getNativePtr(),
                    inputView.getText().toString());
            Log.d("fin_keyboard_java", "keyboard complete");
        }

        /**
         * The length filter is set before setText so the default text is cut to maxlength. The
         * cursor goes to the end. For example, maxlength 5 and "abcdefg" store "abcde", and the
         * selection is min(5, 7) = 5.
         */
        void setup(String defText, String inputType, int maxlength, boolean keepOpen, String cfmType) {
            this.keepOpen = keepOpen;

            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
            setText(defText);
            setSelection(Math.min(this.getText().length(), defText.length()));

            // This sets the outer confirmLabel, which show reads afterwards for the button text.
            setConfirmType(cfmType);
            applyInputType(inputType, this.keepOpen);
            rootLayout.setVisibility(View.VISIBLE);
            this.requestFocus();
            // The IME action key ends input unless this field's keepOpen is set. Returning false
            // leaves the default handling of the action in place.
            setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (!KeyboardEditText.this.keepOpen) {
                        finishInput();
                    }
                    return false;
                }
            });
            // The watcher is attached after setText, so the default text is not reported as a user
            // edit.
            this.addTextChangedListener(textWatcher);
            keyboardState = 0;
        }

        /**
         * Both listeners are detached before complete, so later edits and editor actions are not
         * reported until the next setup.
         */
        void finishInput() {
            setOnEditorActionListener(null);
            removeTextChangedListener(textWatcher);
            complete();
        }

        /**
         * Maps a confirm name to an IME action and a localized label. Unknown names are logged and
         * treated as "done". IME_FLAG_NO_EXTRACT_UI stops the input method from replacing the
         * screen with its full-screen extract editor.
         */
        private void setConfirmType(String cfmType) {
            if (cfmType.contentEquals("done")) {
                setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                confirmLabel = isChinese ? "完成" : "done";
            } else if (cfmType.contentEquals("next")) {
                setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                confirmLabel = isChinese ? "下一个" : "next";
            } else if (cfmType.contentEquals("search")) {
                setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                confirmLabel = isChinese ? "搜索" : "search";
            } else if (cfmType.contentEquals("go")) {
                setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                confirmLabel = isChinese ? "前往" : "go";
            } else if (cfmType.contentEquals("send")) {
                setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                confirmLabel = isChinese ? "发送" : "send";
            } else {
                Log.e("fin_keyboard_java", "unknown confirm type " + cfmType);
                setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                confirmLabel = isChinese ? "完成" : "done";
            }
        }

        /**
         * An empty name or "text" gives plain text, made multi-line when retain is set. Any other
         * name not listed here leaves the input type from an earlier call as it was. "number" also
         * accepts a sign and a decimal point.
         */
        private void applyInputType(String iptType, boolean retain) {
            if (TextUtils.isEmpty(iptType) || iptType.contentEquals("text")) {
                if (retain) {
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    setInputType(InputType.TYPE_CLASS_TEXT);
                }
            } else if (iptType.contentEquals("email")) {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (iptType.contentEquals("number")) {
                setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (iptType.contentEquals("phone")) {
                setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (iptType.contentEquals("password")) {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    /**
     * normalColor is shared by the field's underline and the button's unpressed state.
     */
    private static final int normalColor = Color.parseColor("#1fa014");
    private static final int pressedColor = Color.parseColor("#008e26");
    /**
     * Kept as a field so each show can recompute the button margins from the field's padding.
     */
    private RelativeLayout.LayoutParams buttonParams;

    /**
     * Builds a rounded button background in two colours. The eight radii are the x and y radius of
     * each of the four corners. The pressed entry must come before the empty state set, because
     * StateListDrawable uses the first match and an empty set matches every state.
     */
    private Drawable createButtonBackground() {
        final int radius = 7;
        RoundRectShape rect = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                null, null);

        ShapeDrawable normalShape = new ShapeDrawable();
        normalShape.setShape(rect);
        normalShape.getPaint().setStyle(Paint.Style.FILL);
        normalShape.getPaint().setColor(normalColor);

        ShapeDrawable pressedShape = new ShapeDrawable();
        pressedShape.setShape(rect);
        pressedShape.getPaint().setStyle(Paint.Style.FILL);
        pressedShape.getPaint().setColor(pressedColor);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        background.addState(new int[]{}, normalShape);

        return background;
    }

    /**
     * Governs only the confirm button; the edit field keeps its own keepOpen for the IME action
     * key. It is overwritten by every show.
     */
    private boolean keepOpen = true;
    private Button confirmButton = null;
    private KeyboardEditText inputView = null;
    private RelativeLayout rootLayout = null;
    private String confirmLabel = null;

    /**
     * The overlay fills the container and consumes every touch it receives, so touches do not
     * reach views beneath it. A finger lifting on the overlay outside its children dismisses
     * input.
     */
    private void createRootLayout() {
        rootLayout = new RelativeLayout(context) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        dismiss();
                        return false;
                    default:
                        return true;
                }
            }
        };
        rootLayout.setFitsSystemWindows(true);

        // The children refer to each other by id: the field (id 1) sits left of the button wrapper
        // (id 2), and the wrapper matches the field's top and bottom. These ids must match the
        // setId calls.
        addInputView(rootLayout);
        addConfirmButton(rootLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(rootLayout, params);
    }

    private void addConfirmButton(final RelativeLayout rootLayout) {
        confirmButton = new Button(context);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackground(createButtonBackground());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Confirm reports the current text first, and then closes only when the
                // module-level keepOpen from show is false.
                nativeOnConfirm(system.getNativePtr(), inputView.getText().toString());
                if (!keepOpen) {
                    KeyboardModule.this.dismiss();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout wrapper = new RelativeLayout(context);
        wrapper.setBackgroundColor(Color.WHITE);
        wrapper.setId(2);
        wrapper.addView(confirmButton, buttonParams);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Aligning to both edges of view 1 makes the wrapper exactly as tall as the edit field, so
        // the white strip runs unbroken across the bottom.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
        params.addRule(RelativeLayout.ALIGN_TOP, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        rootLayout.addView(wrapper, params);
    }

    private void addInputView(RelativeLayout rootLayout) {
        inputView = new KeyboardEditText(context);
        inputView.setBackgroundColor(Color.WHITE);
        inputView.setId(1);
        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus ends input as if hide had been requested. Once the overlay is
                    // hidden, input has already completed, so only the soft keyboard is hidden.
                    if (rootLayout.getVisibility() == View.VISIBLE) {
                        _hide();
                    } else {
                        hideSoftInput();
                    }
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        rootLayout.addView(inputView, params);
    }

    /**
     * The overlay is built once and then only shown again on later calls. Each call reconfigures
     * the field, the button label and its spacing.
     */
    private void show(String value, String confirmType, String inputType, int maxLength, boolean editKeepOpen,
            boolean keepOpen) {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        } else {
            createRootLayout();
        }
        // keepOpen controls the confirm button, while editKeepOpen goes to setup and controls the
        // IME action key and multi-line text.
        this.keepOpen = keepOpen;

        // The top padding is reused for both sides. For example, a top of 20 and a bottom of 24
        // become (20, 20, 20, 24); the button then gets margins of 10 and a bottom margin and
        // vertical padding of 12.
        int inputPaddingBottom = inputView.getPaddingBottom();
        int inputPaddingSides = inputView.getPaddingTop();
        inputView.setPadding(inputPaddingSides, inputPaddingSides, inputPaddingSides, inputPaddingBottom);
        // setup must run before setText on the button, because it sets confirmLabel and gives the
        // field focus before showKeyboard.
        inputView.setup(value, inputType, maxLength, editKeepOpen, confirmType);

        int paddingBottom = inputView.getPaddingBottom() / 2;
        buttonParams.setMargins(inputPaddingSides / 2, inputPaddingSides / 2, inputPaddingSides / 2, paddingBottom);
        confirmButton.setPadding(0, paddingBottom, 0, paddingBottom);
        confirmButton.setText(confirmLabel);

        showKeyboard();
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            Log.w("fin_keyboard_java", "can not hide keyboard due to Context.INPUT_METHOD_SERVICE called error");
            return;
        }
        // Uses the container's window token, so whatever input method is attached to that window
        // is hidden.
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        Log.d("fin_keyboard_java", "hide soft input from window");
    }

}
