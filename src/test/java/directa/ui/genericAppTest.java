/*
 * Tests genericApp by running it as a child JVM against a local HTTP origin and checking its
 * merged console output, its exit code and the files it leaves under the temporary home's
 * .directa/tmp. esegui seeds the clipboard, starts the child and checks its exit code. scaricati
 * then picks out the "->scarico" lines, so a test can assert exactly which files a run downloaded.
 * Both origin servers read from target/origin, which must already hold
 * launcher/htmlDW2/launcher.jar and the jars under libraries/.
 */
package directa.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class genericAppTest {

	/**
	 * Each jar must be under libraries/ on the origin and, after a run, in .directa/tmp with its
	 * own entry in timestamps.prp.
	 */
	private static final String[] librerie = { "poi.jar", "poi-ooxml.jar", "poi-ooxml-schemas.jar", "xmlbeans.jar", "gson.jar" } ;
	private static final Path origine = Paths.get( "target/origin" ) ;

	@Test
	void finestraDiCaricamento() throws Exception {
		// Both members are private and static, so they are opened with setAccessible and used with
		// a null receiver.
		Method show = genericApp.class.getDeclaredMethod( "show_loading", String.class ) ;
		Field campo = genericApp.class.getDeclaredField( "finestra" ) ;
		show.setAccessible( true ) ;
		campo.setAccessible( true ) ;
		Frame finestra = (Frame) campo.get( null ) ;

		// A non-empty message shows the window with that text in its first Label; the empty string
		// hides it again.
		show.invoke( null, "Loading..." ) ;
		assertTrue( finestra.isVisible() ) ;
		assertEquals( "Loading...", ( (Label) finestra.getComponent( 0 ) ).getText() ) ;
		show.invoke( null, "" ) ;
		assertFalse( finestra.isVisible() ) ;
	}

	@Test
	void avvioCompletoEScaricoSoloSeCambiato( @TempDir Path home ) throws Exception {
		int porta = portaLibera() ;
		// Python's standard http.server serves target/origin on a free loopback port, and its log
		// goes to target/host.log.
		Process host = new ProcessBuilder( "python3", "-m", "http.server", "" + porta, "--bind", "127.0.0.1", "--directory", origine.toString() )
				.redirectErrorStream( true ).redirectOutput( new File( "target/host.log" ) ).start() ;
		try {
			// Polls up to 100 times at 100 ms, so the server gets about 10 s to start listening
			// before the first run.
			for ( int i = 0 ; i < 100 && !ascolta( porta ) ; i++ ) Thread.sleep( 100 ) ;
			String url = "http://127.0.0.1:" + porta + "/" ;
			String tmp = home + "/.directa/tmp" ;

			String uscita = esegui( home, url, 0 ) ;
			assertTrue( uscita.contains( "esco" ), uscita ) ;
			assertEquals( Files.size( origine.resolve( "launcher/htmlDW2/launcher.jar" ) ), new File( tmp, "launcher.jar" ).length() ) ;
			Properties timestamps = new Properties() ;
			try ( FileReader fr = new FileReader( tmp + "/timestamps.prp" ) ) { timestamps.load( fr ) ; }
			for ( String jar : librerie ) {
				long dimensione = Files.size( origine.resolve( "libraries/" + jar ) ) ;
				assertEquals( dimensione, new File( tmp, jar ).length(), jar ) ;
				// The stored value starts with the byte size followed by ";", e.g. a 1000-byte jar
				// gives "1000;...".
				assertTrue( timestamps.getProperty( jar, "" ).startsWith( dimensione + ";" ), jar ) ;
			}

			// A second run against unchanged files must download nothing.
			assertEquals( Collections.emptyList(), scaricati( esegui( home, url, 0 ) ) ) ;

			File gson = origine.resolve( "libraries/gson.jar" ).toFile() ;
			// Moving gson.jar's modification time back one minute, with its size unchanged, must
			// make the next run download gson.jar and nothing else.
			assertTrue( gson.setLastModified( gson.lastModified() - 60000 ) ) ;
			assertEquals( Collections.singletonList( "->scarico " + tmp + "/gson.jar" ), scaricati( esegui( home, url, 0 ) ) ) ;
		} finally {
			host.destroy() ;
		}
	}

	@Test
	void scaricoInterrottoSiRipete( @TempDir Path home ) throws Exception {
		AtomicBoolean tronca = new AtomicBoolean( true ) ;
		ServerSocket host = new ServerSocket( 0, 50, InetAddress.getByName( "127.0.0.1" ) ) ;
		// host che chiude la connessione a metà di gson.jar
		Thread servizio = new Thread( () -> {
			// Serves one HTTP/1.0 request per connection; once host is closed, accept throws and
			// the catch ends the thread.
			while ( true ) try ( Socket s = host.accept() ) {
				BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) ) ;
				String[] richiesta = in.readLine().split( " " ) ;
				while ( !in.readLine().isEmpty() ) ;
				// The request path minus its leading slash is resolved under target/origin, e.g.
				// "/libraries/gson.jar" gives target/origin/libraries/gson.jar.
				byte[] dati = Files.readAllBytes( origine.resolve( richiesta[ 1 ].substring( 1 ) ) ) ;
				OutputStream out = s.getOutputStream() ;
				out.write( ( "HTTP/1.0 200 OK\r\nContent-Length: " + dati.length + "\r\nLast-Modified: Mon, 01 Jan 2024 00:00:00 GMT\r\n\r\n" ).getBytes() ) ;
				// HEAD gets only headers, with the full Content-Length and a fixed Last-Modified.
				// While tronca is set, a GET of gson.jar sends only half the bytes, so the body
				// falls short of the announced length.
				if ( richiesta[ 0 ].equals( "GET" ) ) out.write( dati, 0, tronca.get() && richiesta[ 1 ].endsWith( "/gson.jar" ) ? dati.length / 2 : dati.length ) ;
			} catch ( Exception e ) {
				// An error on one connection is ignored while the socket is open, and the loop
				// accepts the next one.
				if ( host.isClosed() ) return ;
			}
		} ) ;
		// Daemon, so the endless loop cannot keep the test JVM alive.
		servizio.setDaemon( true ) ;
		servizio.start() ;
		try {
			String url = "http://127.0.0.1:" + host.getLocalPort() + "/" ;
			// This run must still exit with 0, but its downloads are not checked. After it the
			// server sends whole files, and the truncated gson.jar must be fetched again, alone.
			esegui( home, url, 0 ) ;
			tronca.set( false ) ;
			assertEquals( Collections.singletonList( "->scarico " + home + "/.directa/tmp/gson.jar" ), scaricati( esegui( home, url, 0 ) ) ) ;
		} finally {
			host.close() ;
		}
	}

	@Test
	void senzaSegnaleEsceDopoVentiSecondi( @TempDir Path home ) throws Exception {
		long inizio = System.nanoTime() ;
		// Nothing listens on the free port, so the run must end with exit code 1 and take at least
		// 20 s.
		esegui( home, "http://127.0.0.1:" + portaLibera() + "/", 1 ) ;
		assertTrue( System.nanoTime() - inizio >= TimeUnit.SECONDS.toNanos( 20 ) ) ;
	}

	@Test
	void lineeDiRilascio() {
		// Each line maps to a remote branch and to the main class started from it.
		assertEquals( "htmlAll", genericApp.Linea.getLinea( "alfa" ).remoteBranch ) ;
		assertEquals( "launcherHTML.MegaLauncher", genericApp.Linea.getLinea( "alfa" ).mainClass ) ;
		assertEquals( "Features", genericApp.Linea.getLinea( "beta" ).remoteBranch ) ;
		assertEquals( "launcherHTML.MegaLauncher", genericApp.Linea.getLinea( "beta" ).mainClass ) ;
	}

	// avvia genericApp in una JVM figlia, con del testo nella clipboard, e ne controlla il codice d'uscita
	private static String esegui( Path home, String url, int codice ) throws Exception {
		// Puts known text in the system clipboard before each child starts.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( "testo di prima" ), null ) ;
		File log = home.resolve( "uscita.log" ).toFile() ;
		// The child uses the compiled classes, the temporary directory as user.home and the origin
		// URL as originPath; stdout and stderr both go to uscita.log.
		Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", "target/classes",
				"-Duser.home=" + home, "-DoriginPath=" + url, "directa.ui.genericApp" )
				.redirectErrorStream( true ).redirectOutput( log ).start() ;
		try {
			// Fails if the child runs past 60 s; the exit-code assertion carries the full output
			// as its message.
			assertTrue( p.waitFor( 60, TimeUnit.SECONDS ) ) ;
			String uscita = new String( Files.readAllBytes( log.toPath() ) ) ;
			assertEquals( codice, p.exitValue(), uscita ) ;
			return uscita ;
		} finally {
			// Kills the child if it is still running after a timeout or a failed assertion.
			p.destroyForcibly() ;
		}
	}

	private static java.util.List<String> scaricati( String uscita ) {
		return Arrays.stream( uscita.split( "\n" ) ).filter( riga -> riga.startsWith( "->scarico" ) ).collect( Collectors.toList() ) ;
	}

	private static int portaLibera() throws Exception {
		// Port 0 lets the OS pick a free port, and the socket closes on return so another process
		// can bind it.
		try ( ServerSocket s = new ServerSocket( 0 ) ) { return s.getLocalPort() ; }
	}

	private static boolean ascolta( int porta ) {
		// A successful loopback connect means the server is listening.
		try ( Socket s = new Socket( "127.0.0.1", porta ) ) { return true ; } catch ( Exception e ) { return false ; }
	}
}
