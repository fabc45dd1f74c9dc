// Stand-in for the app runtime's entry activity, which no registry serves; the services' notifications open it.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
