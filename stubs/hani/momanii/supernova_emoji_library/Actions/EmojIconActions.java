package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

/**
 * Stand-in for the emoji library's picker (not served here): the emoji button opens a small popup
 * of a few emoji, and the chosen one is inserted into the text field at the cursor.
 */
public class EmojIconActions {
    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDC4D", "\uD83C\uDF89"};

    private final Context context;
    private final EmojiconEditText editText;
    private final ImageView button;

    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    /**
     * rootView is ignored here. The library anchors its emoji popup to it.
     */
    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView button) {
        this.context = context;
        this.editText = editText;
        this.button = button;
    }

    public void ShowEmojIcon() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, button);
                for (String emoji : EMOJI) popup.getMenu().add(emoji);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        editText.getText().insert(Math.max(editText.getSelectionStart(), 0), item.getTitle());
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * The popup does not move the soft keyboard, so there is nothing to tell the listener.
     */
    public void setKeyboardListener(KeyboardListener listener) {
    }
}
