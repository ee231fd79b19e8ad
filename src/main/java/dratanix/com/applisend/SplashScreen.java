/*
 * Shows a splash layout for about 1.5 seconds on a background thread, then starts MainActivity.
 * Starting it pauses this activity, and onPause finishes it so Back does not return here.
 */
package dratanix.com.applisend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen extends Activity
{
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.splash);

        Thread splashTread = new Thread() {
            @Override
            public void run()
            {
                try
                {
                    sleep(1500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Sits in finally so an interrupted wait still opens MainActivity.
                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        };
        splashTread.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
    }

}
