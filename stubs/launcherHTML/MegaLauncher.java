// Stand-in: sostituisce il launcher delle linee alfa e beta che l'host serve; fa quello che fa LauncherDefault.
package launcherHTML;

public class MegaLauncher extends LauncherDefault {
}
