// Stand-in for the chat UI library tz.co.hosannahighertech.messagekit (not available here).
// Written from the app's callers only.
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * A text field with a send button (and an attachment button while an AttachmentsListener is
 * set). Send hands the text to the InputListener and clears the field when it accepts it.
 * Editing reports onStartTyping at the first change and onStopTyping after a pause, or at once
 * when the field is emptied.
 */
public class MessageInput extends RelativeLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }

    private static final long TYPING_PAUSE_MS = 1500;

    private final EditText messageInput;
    private final ImageButton sendButton;
    private final ImageButton attachmentButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean typing;
    private final Runnable stopTyping = new Runnable() {
        @Override
        public void run() {
            if (typing) {
                typing = false;
                if (typingListener != null) typingListener.onStopTyping();
            }
        }
    };

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attachmentButton = button(android.R.drawable.ic_input_add);
        attachmentButton.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_START);
        lp.addRule(CENTER_VERTICAL);
        addView(attachmentButton, lp);

        sendButton = button(android.R.drawable.ic_menu_send);
        sendButton.setEnabled(false);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_END);
        lp.addRule(CENTER_VERTICAL);
        addView(sendButton, lp);

        messageInput = new EditText(context);
        messageInput.setId(View.generateViewId());
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setMaxLines(5);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(END_OF, attachmentButton.getId());
        lp.addRule(START_OF, sendButton.getId());
        lp.addRule(CENTER_VERTICAL);
        addView(messageInput, lp);

        sendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText()))
                messageInput.setText("");
        });
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
                removeCallbacks(stopTyping);
                if (s.length() == 0) {
                    stopTyping.run();
                    return;
                }
                if (!typing) {
                    typing = true;
                    if (typingListener != null) typingListener.onStartTyping();
                }
                postDelayed(stopTyping, TYPING_PAUSE_MS);
            }
        });
    }

    private ImageButton button(int icon) {
        ImageButton b = new ImageButton(getContext());
        b.setId(View.generateViewId());
        b.setImageResource(icon);
        b.setBackgroundColor(0);
        return b;
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        attachmentsListener = listener;
        attachmentButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setTypingListener(TypingListener listener) {
        typingListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(stopTyping);
        stopTyping.run();
    }
}
