package unnamed;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * Toggles the level of drawable 5 between 0 and 1 every 750 ms while the button is in state 5 and
 * the button's blinking flag is false.
 */
public class JamsButtonBlinker implements Runnable {
   final JamsButton button;

   public JamsButtonBlinker(final JamsButton button) {
      this.button = button;
   }

   public void run() {
      if (!this.button.blinking && this.button.level == 5) {
         final LevelListDrawable drawable = (LevelListDrawable)this.button.drawables[5];
         this.button.blinkLevel = 1 - this.button.blinkLevel;
         drawable.setLevel(this.button.blinkLevel);
         this.button.handler.postDelayed(this, 750L);
      }

   }
}
