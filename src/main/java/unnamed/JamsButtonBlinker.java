package unnamed;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * Toggles the level of drawable 5 between 0 and 1 every 750 ms while the button is in state 5 and
 * the flag e is false.
 */
public class JamsButtonBlinker implements Runnable {
   final JamsButton button;

   public JamsButtonBlinker(final JamsButton button) {
      this.button = button;
   }

   public void run() {
      if (!this.button.e && this.button.b == 5) {
         final LevelListDrawable drawable = (LevelListDrawable)this.button.a[5];
         this.button.c = 1 - this.button.c;
         drawable.setLevel(this.button.c);
         this.button.d.postDelayed(this, 750L);
      }

   }
}
