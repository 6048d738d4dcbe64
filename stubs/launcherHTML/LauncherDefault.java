// Stand-in: sostituisce il launcher che l'host serve in launcher/<ramo>/launcher.jar (qui non c'e').
// Mette nella clipboard il segnale che genericApp aspetta e lo serve finche' genericApp non rimette
// il vecchio testo (su X11 il contenuto vive col suo proprietario), al massimo per 60 s.
package launcherHTML;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LauncherDefault {

	public static void main( final String[] args ) throws InterruptedException {
		CountDownLatch perso = new CountDownLatch( 1 ) ;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( "u7XRzzHCD4XeP8fucjud" ), ( clipboard, contenuto ) -> perso.countDown() ) ;
		perso.await( 60, TimeUnit.SECONDS ) ;
		System.exit( 0 ) ;
	}
}
