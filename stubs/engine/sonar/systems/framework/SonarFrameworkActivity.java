// Stand-in for the Sonar framework's activity, the game engine on Cocos2d-x that hosts the game and is not here:
// a plain Activity, so that AppActivity builds and starts without the engine.
package sonar.systems.framework;

import android.app.Activity;

public class SonarFrameworkActivity extends Activity {
}
