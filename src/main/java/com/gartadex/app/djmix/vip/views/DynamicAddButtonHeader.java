package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;

import java.util.ArrayList;

/**
 * Header of the local track lists, laid out by view_dynamic_add_button_header. In normal mode it
 * shows the title and the select and action buttons (each only once a screen gives it a click
 * listener); in selection mode the selected count and the buttons the screen added.
 */
public class DynamicAddButtonHeader extends LinearLayout {
    public TextView titleView;
    public TextView selectedCountView;
    public View normalModeView;
    public Button selectButton;
    public Button actionButton;

    private LinearLayout buttonContainer;
    /**
     * Added buttons that act on the selection, enabled only while the count is above 0.
     */
    private ArrayList<Button> selectionButtons;
    private int selectedCount;

    public DynamicAddButtonHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_dynamic_add_button_header, this, true);

        titleView = (TextView) findViewById(R.id.tvHeaderTitle);
        selectedCountView = (TextView) findViewById(R.id.tvSelectedCount);
        buttonContainer = (LinearLayout) findViewById(R.id.layoutSelectionButtons);
        normalModeView = findViewById(R.id.layoutNormalMode);

        selectButton = new ModeButton(context);
        selectButton.setText(R.string.lbl_header_select);
        actionButton = new ModeButton(context);
        ((ViewGroup) normalModeView).addView(selectButton);
        ((ViewGroup) normalModeView).addView(actionButton);

        selectionButtons = new ArrayList<>();
    }

    public void addButton(int labelId, View.OnClickListener listener) {
        addButton(labelId, listener, false);
    }

    /**
     * Adds a button to the selection-mode row; with needsSelection it is enabled only while the
     * selected count is above 0.
     */
    public void addButton(int labelId, View.OnClickListener listener, boolean needsSelection) {
        Button button = new Button(getContext());
        button.setText(labelId);
        button.setOnClickListener(listener);
        buttonContainer.addView(button, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (needsSelection) {
            selectionButtons.add(button);
            button.setEnabled(selectedCount > 0);
        }
    }

    /**
     * Shows or hides the row of added buttons; takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setContainerVisible(int visibility) {
        buttonContainer.setVisibility(visibility);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    /**
     * Takes the count shown in selectedCountView as the selected count (the lists set the text
     * before calling this) and enables the selection buttons when it is above 0.
     */
    public void refreshState() {
        selectedCount = Integer.parseInt(selectedCountView.getText().toString());
        for (Button button : selectionButtons) {
            button.setEnabled(selectedCount > 0);
        }
    }

    /**
     * A normal-mode button, hidden until a screen gives it a click listener, so each list shows
     * only the buttons it uses.
     */
    private static class ModeButton extends Button {
        ModeButton(Context context) {
            super(context);
            setVisibility(GONE);
        }

        @Override
        public void setOnClickListener(View.OnClickListener listener) {
            super.setOnClickListener(listener);
            setVisibility(listener != null ? VISIBLE : GONE);
        }
    }
}
