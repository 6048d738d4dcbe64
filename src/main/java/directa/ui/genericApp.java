/*
 * Bootstraps a separate Java process: it shows an undecorated loading window, downloads the
 * launcher jar and five library jars into a per-user directory, then starts the launcher class on
 * that classpath through bash or a generated batch file. Library jars are fetched again only when
 * the Content-Length and Last-Modified values from a HEAD request differ from the key stored in a
 * properties file. After the launch, the system clipboard is polled every 100 ms for a fixed
 * marker string. When the marker appears, the previous clipboard text is restored, the window is
 * hidden and the process exits with 0; otherwise a scheduled task exits with 1 after 20 seconds.
 */
package directa.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class genericApp {

	   private static final String version = "1" ;
	      
	   private static final String linea = "produzione" ;  // valori possibili sono alfa, beta, produzione (vedi sotto nella classe Linea)
	   /**
	    * Resolved once at class load; linea must be one of the three keys in Linea.getLinea, since
	    * any other name yields null and reading remoteBranch below would then fail class
	    * initialization.
	    */
	   private static final Linea line = Linea.getLinea(linea) ;
	   
//	   le tre alternative sono a "switchare" con il parametro qui sopra. 
	   
	   private static final String os_name = System.getProperty("os.name").toUpperCase() ;
	   /**
	    * For example "Windows 10" becomes "WINDOWS 10" and maps to WIN; any name starting with
	    * neither MAC nor WIN is treated as LINUX.
	    */
	   private static final String os_family = os_name.startsWith("MAC")? "MAC" : (os_name.startsWith("WIN")? "WIN" : "LINUX") ;
	   /**
	    * Path-list separator for the -classpath value built in esegui: ';' on Windows, ':'
	    * elsewhere.
	    */
	   private static final String separatore = (os_family.equals("WIN")? ";" : ":") ;	
	   
	   /**
	    * Can be overridden with -DoriginPath; it must end with '/' because sub-paths are appended
	    * to it directly.
	    */
	   private static final String originPath = System.getProperty("originPath", "https://app1.launcher-host.example/") ;   
	   private static final String localPath = System.getProperty("user.home")+"/.directa/tmp" ;


//	origine e destinazione del launcher
	   
	   private static final String localLauncherPath = localPath+"/launcher.jar" ;
	   
	   /**
	    * With the produzione line this resolves to originPath + "launcher/htmlDW2/launcher.jar".
	    */
	   private static final String originLauncherPath = originPath + "launcher/" + line.remoteBranch + "/launcher.jar" ;
	   
	   
	   private static final String classeLauncher = line.mainClass ;
   
	   /**
	    * Drives only the downloads; the classpath string in esegui names the same jars explicitly,
	    * so both places must change together.
	    */
	   private static final ArrayList<String> jars_necessari = new ArrayList<>();
	   
	   private static String argomenti[] ;
	   
	   /**
	    * Maps each jar file name to its "length;last-modified" key from the last successful
	    * download.
	    */
	   private static final String prop_lib = localPath+"/"+"timestamps.prp" ;
	   private static final Properties timestamps = new Properties();
	   
	   /**
	    * A single shared frame: a non-empty title shows it and an empty title hides it.
	    */
	   private static final Frame finestra = new Frame() ;
	   
	   /**
	    * Returns at once; the JVM stays alive through the non-daemon Timer and executor threads
	    * started later, until one of them calls System.exit.
	    */
	   public static void main(final String[] args) {
		   show_loading( "Loading..."  ) ;
		   Runnable task = () -> {
			   new File(localPath).mkdirs() ;
			   argomenti = new String[] { "1" } ;  // esempio di argomenti da passare
			   esegui() ;
		   };
		   Thread thread = new Thread(task);
		   thread.start();
    }

	// finestra di caricamento; con titolo vuoto viene nascosta
    private static void show_loading( String title ) {
    	if ( !title.equals("")) {
	    	
	        Toolkit kit = Toolkit.getDefaultToolkit();
	        Dimension screenSize = kit.getScreenSize() ;
	        // Screens 3840 pixels wide or wider get scale 2, meaning a 24-point font and a taller
	        // window of 70 pixels.
	        int fattore_scala = ( (screenSize.getWidth() >= 3840) ? 2 : 1 ) ;
	        int screenHeight = screenSize.height;
	        int screenWidth = screenSize.width;
	        
	        finestra.setUndecorated( true );
	        finestra.setBackground( Color.DARK_GRAY ) ;
	        finestra.setForeground( Color.LIGHT_GRAY ) ;
	        finestra.setLayout(null);
	        Label lb = new Label( title, Label.CENTER ) ;
	        lb.setFont(new Font( "Helvetica" , Font.BOLD, fattore_scala==1? 12 : 24));
	        finestra.add( lb );
	        
	        // On a 1920x1080 screen the frame is placed at x=(1920-400)/2=760, y=(1080-50)/2=515.
	        finestra.setBounds( (screenWidth-400)/2, (screenHeight-50)/2, 510, fattore_scala == 1? 50 : 70  );
	        lb.setBounds(  50, 14 , 400, fattore_scala == 1? 22 : 30);
	        
	        finestra.setVisible( true );
	        finestra.toFront();
    	}
    	else   finestra.setVisible( false );
    }	
	
	   
	   
	   private static void esegui() {
		   
		   // Unlike the libraries, the launcher is downloaded on every run, and a failed download
		   // is not checked here.
		   scarico_file( originLauncherPath, localLauncherPath ) ;  // il launcher...
		   
		   jars_necessari.add("poi.jar");
		   jars_necessari.add("poi-ooxml.jar");
		   jars_necessari.add("poi-ooxml-schemas.jar");
		   jars_necessari.add("xmlbeans.jar");
		   jars_necessari.add("gson.jar");

//		   scarichiamo le versioni correnti presenti in libraries, solo se diverse da quelle locali
		   		   
		   jars_necessari.forEach( jar -> download_if_different( originPath+"libraries/"+jar, localPath+"/"+jar )  ) ;
	
		   
		   String dirJavaHome = System.getProperty("java.home");
		   		 		   
		   // The whole classpath is wrapped in double quotes so that paths containing spaces
		   // survive both bash -c and the batch file.
		   String jars = "\""+localLauncherPath+separatore+localPath+"/"+"gson.jar"+separatore+localPath+"/"+"poi.jar"+separatore+localPath+"/"+"poi-ooxml.jar"+separatore+localPath+"/"+"poi-ooxml-schemas.jar"+separatore+localPath+"/"+"xmlbeans.jar"+"\"" ;
		   
		   try{
			   
				if ( ! os_family.equals("WIN")) {
				   
				   ArrayList<String> commandline = new ArrayList<String>();
				   // Putting this JVM's bin directory first on PATH makes the bare "java" command
				   // resolve to the same runtime that is running this bootstrap.
				   commandline.add( "export JAVA_HOME=" +dirJavaHome+ " ; " );
				   commandline.add( "export PATH=$JAVA_HOME/bin:$PATH ; " );
				   commandline.add( "java" );
				   commandline.add( "-classpath" );
				   commandline.add( jars );
				   commandline.add( classeLauncher );
				   commandline.add( (argomenti.length != 0) ? argomenti[0] : "" );
				   
				   String comando = commandline.stream().collect( Collectors.joining(" ") ) ;
				   System.out.println("eseguo --> "+comando ) ;
				   
				   // bash -c runs the joined string as one shell script; the child is not waited
				   // for, so control moves straight on to the clipboard watch.
				   Runtime.getRuntime().exec(new String[]{"bash","-c",comando});
					   
				} else {
				    String win_bat = "@echo off\n"
				    		 + "set JAVA_HOME=" +dirJavaHome+ "\n"
				    		 + "set PATH=%JAVA_HOME%/bin;%PATH%\n"
				    		 + "java -classpath " + jars + " "
				    		 + classeLauncher + " "
				    		 + (( argomenti.length != 0 ) ? argomenti[0] : "" )
				    		        ;
				    
				    System.out.println("Il file bat per win:\n\n " + win_bat ) ;
				    // The batch file is overwritten in localPath on each run and then executed
				    // directly.
				    String pathBat = localPath + "/output.bat" ;
				    
					Files.write( Paths.get(pathBat) , win_bat.getBytes() ) ;
				    Runtime.getRuntime().exec( pathBat );
				}
			   
			   
		   } catch (IOException e) {
			   e.printStackTrace();
		   }   
		   
//		 adesso aspetta che metta un valore nella clipboard e lo ripristina
		   
		   try {
			   Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			   // Non-text clipboard content is saved as "", so the clipboard is left holding empty
			   // text after the restore.
			   String data = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)? (String)clipboard.getData(DataFlavor.stringFlavor) : "" ;  // senza testo si ripristina ""
			   timerClipboard( data ) ;
			   
//			   oltre i 20 sec ci stizziamo un po'...
			   
	            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	            // This is the fallback path: if the marker never appears within 20 seconds, the
	            // process exits with status 1.
	            executor.schedule( () -> {
	            	System.exit(1);
	            
	            }, 20 , TimeUnit.SECONDS);
	            
			} catch (Exception e) {
				e.printStackTrace() ;
				// If the clipboard cannot be read, the process exits with 1 right away, without
				// waiting for the launcher.
				System.exit(1);
			}		   
	   }  
	   
	   private static void timerClipboard( final String old ) throws InterruptedException {
		   TimerTask task = new TimerTask() {
			    @Override
			    public void run() {
					   try {
						   // Throws when the clipboard holds no text; the catch below swallows it,
						   // so polling continues on the next tick.
						   String data = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);

						   // The started launcher signals that it is up by placing this fixed
						   // marker in the clipboard.
						   if ( data.equals("u7XRzzHCD4XeP8fucjud") ) {
							   System.out.println("esco" ) ;
							   StringSelection selection = new StringSelection( old );
							   Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
							   clipboard.setContents( selection, selection );							   
							   show_loading( "" ) ;
							   System.exit(0);
						   }
					   } catch (Exception e) {
						   e.printStackTrace() ;
					   }						   
			    }
			};
			Timer timer = new Timer("Timer");
			long delay  = 0  ;
			long period = 100 ;
			
			// A delay of 0 and a period of 100 ms give about 200 checks before the 20-second exit
			// fires.
			timer.scheduleAtFixedRate(task, delay, period);			   
	   }	    
	   
		/**
		 * Returns true in every case, and the forEach caller ignores the result; failures show up
		 * only as a missing or stale timestamps entry.
		 */
		private static boolean download_if_different(String inUrl, String localPath)  {
			
			// Splits on '/' or '\'; for ".../libraries/poi.jar" the name is "poi.jar", which is
			// used as the properties key.
			String[] urlPieces = inUrl.split( "[/\\\\]" ) ;
			String name = urlPieces[ urlPieces.length-1 ] ;
			
			boolean doit = true ;
			String key = "" ;
			
			// Any exception leaves doit set to true, so a failed header check results in a
			// download.
			try { // se per qualche motivo non recupera i parametri li scarica comunque
		       // This setting is static and applies to every HttpURLConnection in the JVM, not
		       // just this one.
		       HttpURLConnection.setFollowRedirects( false );
		       HttpURLConnection con =
		          (HttpURLConnection) new URL( inUrl ).openConnection();
		          con.setRequestMethod("HEAD");
		       
		       Map<String, List<String>> headers = con.getHeaderFields() ;
		       
		       try{
		    	   // The file is reloaded on every call, so each jar sees the keys saved by the
		    	   // calls before it.
		    	   if ( ( new File( prop_lib ) ).exists() ) {
				    	   FileReader fr   = new FileReader( prop_lib );
				    	   timestamps.load(fr);
				    	   fr.close();
		    	   } else timestamps.clear() ;
	    	   
		       } catch( Exception e) {
		    	   e.printStackTrace() ;
		       } 
		       
		       List<String> clen = headers.get("Content-Length") ;
		       List<String> cts  = headers.get("Last-Modified")  ;
		       String res = timestamps.getProperty( name )    ;
		       
		       // A key is built only when each header appears exactly once, for example a length
		       // of 1234 gives "1234;" followed by the Last-Modified text.
		       if ( clen != null && clen.size() == 1 && cts != null && cts.size() == 1  ) {
		    	   key = clen.get( 0 ) + ";" + cts.get( 0 ) ;
		    	   
		    	   // The download is skipped only when the stored key matches and the local file
		    	   // still exists.
		    	   if ( res != null && res.equals( key ) && 
		    			  ( new File(localPath) ).exists() 
		    		) doit = false ;
			   
		    	   }
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
			
			if ( ! doit ) return true ;
			
			System.out.println("->scarico " + localPath ) ;
			
			// After a successful download with no key, the old entry is left unchanged.
			if ( scarico_file( inUrl , localPath ) < 0 ) timestamps.remove( name ) ;  // scarico fallito: si riscarica la prossima volta
			else if ( key.length() > 0 ) timestamps.put( name , key );
			try {
				FileWriter fw = new FileWriter( prop_lib );
				timestamps.store(fw,"");
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
			return true ;
			
		}	
		
		/**
		 * Returns the elapsed milliseconds, or -1 on any I/O or URL failure.
		 */
		private static long scarico_file( String inUrl, String localPath ) {
			long time = System.currentTimeMillis() ;
			try {
				URL website = new URL( inUrl ) ;
				URLConnection connessione = website.openConnection() ;
				try ( ReadableByteChannel rbc = Channels.newChannel( connessione.getInputStream() ) ;
						FileOutputStream fos = new FileOutputStream( localPath ) ) {
					// Fewer bytes than the declared length count as an interruption; an unknown
					// length reads as -1, so any byte count passes.
					if ( fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE) < connessione.getContentLengthLong() )
						throw new IOException( "scarico interrotto: " + inUrl ) ;
				}
				
				time = System.currentTimeMillis() - time ;
				return time ;
				
				} catch (MalformedURLException e) {
					e.printStackTrace() ;
					return -1 ;
				} catch (FileNotFoundException e) {
					e.printStackTrace() ;
					return -1 ;
				} catch (IOException e) {
					e.printStackTrace() ;
					return -1 ;
				}
				
		}
		
		/**
		 * Pairs a remote branch directory, used in the launcher URL, with the main class that the
		 * child JVM runs.
		 */
		static class Linea {
			
			private Linea() {   }
			
			private Linea( final String r , final String m ) {
				this.remoteBranch = r ;
				this.mainClass    = m ;
			}
			
			String remoteBranch , mainClass ;

			/**
			 * A new map is built on every call; unknown names return null.
			 */
			static Linea getLinea( final String nome ) {
				Linea alfa = new Linea( "htmlAll" , "launcherHTML.MegaLauncher" )    ;
				Linea beta = new Linea( "Features", "launcherHTML.MegaLauncher" )    ;
				Linea produzione = new Linea( "htmlDW2", "launcherHTML.LauncherDefault" ) ;
				
				HashMap<String, Linea> mapLinee = new HashMap<String, Linea>() {{
					put("alfa",alfa);
					put("beta",beta);
					put("produzione",produzione);
				}};

				return mapLinee.get( nome ) ;
				
			}
		}

	
}
