/*
 * A command-line client that sends an instance file to a remote service, either to validate it or
 * to render it, and saves the answer in an exchange directory. main first has controllaparametri
 * read the arguments into the instance fields, then picks the endpoint, builds the multipart
 * request with generapost and sends it with eseguimetodopost. The response body is streamed to a
 * file named after the input, and visuaoutput then opens that file unless BUIO was given. Each
 * failure ends the process with its own exit code.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NotaInt {
	/**
	 * One client for the whole run; eseguimetodopost sets any proxy settings on it just before it
	 * executes the request.
	 */
	public DefaultHttpClient httpclient=new DefaultHttpClient();
	public String url=null;
	
	
	/**
	 * These are the live endpoints for validation and rendering; the test* pair below replaces
	 * them when URLTEST is given.
	 */
	public String urlval="https://tebeni.infocamere.it/teniWeb/TebeServiceValidateRequest";
	public String urlvis="https://tebenitra.infocamere.it/teniWeb/TebeServiceTransformRequest";
	public String testurlval="https://tebenicl.infocamere.it/teniWeb/TebeServiceValidateRequest";
	public String testurlvis="https://tebenitracl.infocamere.it/teniWeb/TebeServiceTransformRequest";
	/**
	 * Each suffix is appended to the input's base name, so it needs no leading separator.
	 */
	public String UscitaHtml="uscita.html";
	public String UscitaXml="uscita.xml";
	public String UscitaPdf="uscita.pdf";
	public String filin=null;
	/**
	 * controllaparametri fills these from PROXY=HOST:PORT; an iproxyport of 0 means no proxy is
	 * used.
	 */
	private String sproxyhost=new String("");
	private String sproxyport=new String("");
	/**
	 * Only the value "view" selects rendering; an empty value or any other value means validation.
	 */
	private String servizio=new String("");
	private String tkauth=new String("");
	private String lingua=new String("");
	private String srv=new String("");
	private String lng=new String("");
	private String tkn=new String("");
	private int iproxyport=0;
	private String direttorio=new String("");
        private static String FS=File.separator;
	/**
	 * buio is set by a bare BUIO argument and stops the output from being opened; urlarg is set by
	 * URLTEST.
	 */
	private boolean buio=false;
	private boolean urlarg=false;
	
	
	/**
	 * Exit codes: -1 if the request could not be built, -2 if sending failed or the status was not
	 * 200, -3 if there was no body, 0 on success, and 1 to 4 from controllaparametri.
	 */
	public static void main(String[] args) throws Throwable {
		File delfile;
		String filepath;
		NotaInt tb =new NotaInt();
		
		System.out.println("Parametri:");
		for (int i=0;i<args.length;i++)
		{
			String par=args[i].trim();
			// the authentication token is not echoed
			if (par.toUpperCase().startsWith("TOKEN") && par.indexOf("=")!=-1)
				par=par.substring(0, par.indexOf("=")+1)+"***";
			System.out.println(par);
		}
		// This must run before anything reads servizio, direttorio or tkauth, and it can end the
		// process.
		tb.controllaparametri(args);
		
		if (tb.servizio.equals("view"))
			{
				tb.url=tb.urlvis;
				if(tb.urlarg)
					{
				            tb.url=tb.testurlvis;
					}
			}
		else
            {
				tb.url=tb.urlval;
				if(tb.urlarg)
					{
				            tb.url=tb.testurlval;
					}
            }
		
		System.out.println("URL: "+tb.url);
		// args[0] is the input file name relative to DIRETTORIO, and args[1] is the response kind,
		// where only "html" is treated specially.
		filepath=tb.direttorio+FS+args[0];
		String respkind=args[1];
		// input file name without its extension
		tb.filin=args[0].replaceFirst("[.][^.]+$", "");
		HttpPost hp=tb.generapost(tb.url,filepath,tb.tkauth,respkind);
		if (hp==null) System.exit(-1);
		HttpResponse hr=tb.eseguimetodopost(hp);
		if (hr==null) System.exit(-2);
		// Any non-200 status ends the run with the same code as a send failure, and the body is
		// not saved.
		if (hr.getStatusLine().getStatusCode()!=200)
		                                                       System.exit(-2);
		HttpEntity he=hr.getEntity();
		if (he==null) System.exit(-3);
		// The output path follows the answer asked for in generapost: html, else pdf for a
		// rendering and xml for a validation.
		String pathout="";
		if (respkind.equals("html"))
		                               {
		                            	pathout=tb.direttorio+FS+tb.filin+tb.UscitaHtml; 
		                               }
		if (!respkind.equals("html") && !tb.servizio.equals("view"))
		   {
		                          pathout=tb.direttorio+FS+tb.filin+tb.UscitaXml;
		   }
		if (!respkind.equals("html") && tb.servizio.equals("view"))
	                                    {
		pathout=tb.direttorio+FS+tb.filin+tb.UscitaPdf;
		                                         }
		delfile=new File(pathout);
		delfile.delete();
		int count = 0;
		byte[] bytes = new byte[20000];
		FileOutputStream fout=null;
		BufferedInputStream br=null;
		fout = new FileOutputStream(pathout);
		br = new BufferedInputStream (he.getContent());
		// The body is copied in chunks of up to 20000 bytes until read returns -1 at the end of
		// the stream.
		count = br.read(bytes); 
		while (count != -1 && count <= 20000) 
		                               {
			fout.write(bytes, 0, count);
			count = br.read(bytes);
		                                }
		if (count != -1) 
		                   {
		fout.write(bytes, 0, count);
		                   }
		br.close();
		fout.flush();
		fout.close();
		// A failure to open the file is only printed, so the run still exits with 0.
		if (tb.buio==false)
		       tb.visuaoutput(pathout);
		System.exit(0);
	}
	
	
	/**
	 * Text parts come from nvps and are added before the file part. A failure on a single text
	 * part is printed and that part is skipped, while any other failure prints error 7 and returns
	 * null.
	 */
	public HttpPost generapost(String Url,String filename,String aute,String resp)	{
		HttpPost httpost=new HttpPost(Url);

		try {
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("validationProfile","base"));
		if (servizio.equals(""))
		{
		  nvps.add(new BasicNameValuePair("serviceRequired","validate"));
		  System.out.println("ValidazioneDefault");
		}
		else if (servizio.equals("view"))
		{
		  nvps.add(new BasicNameValuePair("serviceRequired",servizio));
		  System.out.println("Visualizzazione in formato "+servizio);
		}
		else	{
		  nvps.add(new BasicNameValuePair("serviceRequired","validate"));
		  System.out.println("Validazione");
		}
		// Only whether a token exists is printed, never its value.
		System.out.println("aute = "+(aute.equals("") ? "" : "***"));
		if (aute.equals("")) 
                {
					System.out.println("TOKEN");
					nvps.add(new BasicNameValuePair("token","YOUR_DEFAULT_TOKEN"));
                }
		else nvps.add(new BasicNameValuePair("token",aute));
		// A rendering sends outputTF and possibly tfLanguage, and a validation sends showWarnings
		// and teberesponse instead; resp picks html or the other format in both cases.
		if (servizio.equals("view"))
		{
				if (resp.equals("html")) 
				{
				nvps.add(new BasicNameValuePair("outputTF","html"));
                                }
				else nvps.add(new BasicNameValuePair("outputTF","pdf"));
				// Only an empty value or one of these four codes sends tfLanguage, with empty
				// mapping to "it"; any other value sends no language part at all.
				if (lingua.equals("") || lingua.equals("it") || lingua.equals("en") || lingua.equals("fr") ||lingua.equals("de")) 
		{
						if (lingua.equals("")) nvps.add(new BasicNameValuePair("tfLanguage","it"));
						else nvps.add(new BasicNameValuePair("tfLanguage",lingua));
		}
		}
		else	{
				nvps.add(new BasicNameValuePair("showWarnings","true"));
				if (resp.equals("html")) nvps.add(new BasicNameValuePair("teberesponse","html"));
				else nvps.add(new BasicNameValuePair("teberesponse","xml"));
				}
		for (int k=0;k < nvps.size();k++)
		{
			NameValuePair n=nvps.get(k);
			try {
				reqEntity.addPart(n.getName(),new StringBody(n.getValue()));
			}
			catch (Throwable t) 
			{
				t.printStackTrace();
			}
		}
		FileBody bin = new FileBody(new File(filename));
		reqEntity.addPart("xbrlInstanceCompletePath", bin);
		httpost.setEntity(reqEntity);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			chiamaerrore(7);
			return null;
			
		}
		return httpost;
	}
	
	/**
	 * When a proxy port was parsed, the proxy is set as the default route, with Basic preferred
	 * over Digest for both proxy and target authentication. Any failure prints error 8 and returns
	 * null.
	 */
	public HttpResponse eseguimetodopost(HttpPost httpost)
	{
		try {
		if (iproxyport!=0)
                           {
        	HttpHost proxy=new HttpHost(sproxyhost, iproxyport);
			httpclient.getParams().setParameter("http.route.default-proxy",proxy);
			List authPrefs = new ArrayList(2);
			authPrefs.add("Basic");
			authPrefs.add("Digest");
			httpclient.getParams().setParameter("http.auth.proxy-scheme-pref", authPrefs);
			httpclient.getParams().setParameter("http.auth.target-scheme-pref", authPrefs);
                           }
			return httpclient.execute(httpost);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			chiamaerrore(8);
			return null;
        }
	}
	
public  void chiamaerrore(int errore) {
	System.out.println("Errore "+errore+" nella richiesta al servizio\n");
}




/**
 * Every argument is checked against each keyword by a case-insensitive prefix, and the value is
 * taken after the first '='. Positional arguments match only if they happen to start with a
 * keyword, and a repeated keyword keeps its last value.
 */
public void controllaparametri(String[] parametri)
{
	if (parametri.length < 4 )
	{
		System.out.println ("\nPer controllo usa i parametri: file-xbrl tipo-risposta token-autenticazione \"DIRETTORIO=XXXXX\" <\"PROXY=HOST:PORT\">\n");
		System.exit(1);
	}
	else
	{
		for (int k=0;k<parametri.length;k++)
		{
			String daprocessare=parametri[k].trim();
			int indiceuguale=parametri[k].indexOf("=");
			int indiceduepunti=parametri[k].indexOf(":");
			if (daprocessare.toUpperCase().startsWith("TOKEN"))
	                {
	                	// Without an '=' the argument is ignored and tkauth stays empty, so
	                	// generapost falls back to its default token.
	                	if (indiceuguale!=-1)
	                        {
				tkn=daprocessare.substring(indiceuguale + 1);
				tkauth=tkn.trim();
				if (tkn.equals("")) System.out.println("Token di default\n");
	                        }
	                }
			if (daprocessare.toUpperCase().startsWith("DIRETTORIO"))
			{
				if (indiceuguale!=-1)
                {
				direttorio=daprocessare.substring(indiceuguale + 1);
				File chkdir=new File(direttorio);
				if (chkdir.isDirectory()==false)
				{
					System.out.println("Direttorio di interscambio non valido");
					System.exit(2);
			    }
                }
			}
			if (daprocessare.toUpperCase().startsWith("PROXY"))
			{
				if (indiceduepunti!=-1)
				{
				
				// For "PROXY=host:8080" with no surrounding spaces, the host is "host" and the
				// port is 8080; a port that is not a number exits with 3.
				sproxyhost=daprocessare.substring(indiceuguale+1, indiceduepunti);
				sproxyport=daprocessare.substring(indiceduepunti+1);
				try {
				iproxyport=Integer.parseInt(sproxyport.trim());
				}
				catch (Throwable t)
				{
				System.out.println("Port Proxy non valida\n");
				System.exit(3);
				}
				if (sproxyhost.length()==0)
				{
					System.out.println("Host Proxy non valido (len=0)\n");
					System.exit(4);
				}
				}
			}
			if (daprocessare.toUpperCase().startsWith("SERVIZIO")) 
			{
				if (indiceuguale!=-1)
				{
				srv=daprocessare.substring(indiceuguale+1);
				servizio=srv.trim();
				if (srv.equals("")) System.out.println("Servizio di default = validazione \n");
				}
			}
			
			if (daprocessare.toUpperCase().startsWith("LINGUA")) 
			{
				if (indiceuguale!=-1)
				{
				lng=daprocessare.substring(indiceuguale+1);
				lingua=lng.trim();
				if (lng.equals("")) System.out.println("Lingua di default = it \n");
				}
			}
			// These flags must match the whole argument, not just a prefix.
			if (daprocessare.toUpperCase().equals("BUIO")) buio=true;
			if (daprocessare.toUpperCase().equals("URLTEST")) urlarg=true;
		}
		// DIRETTORIO is the only keyword that is required, since every input and output path is
		// built from it.
		if (direttorio.length()==0)
		{
			System.out.println ("\nPer controllo usa i parametri: file-xbrl tipo-risposta token-autenticazione \"DIRETTORIO=XXXXX\" <\"PROXY=HOST:PORT\">\n");
			System.exit(4);
		}
	}
}

/**
 * Blocks until the handler process ends and prints its exit value; errors are printed but not
 * passed on.
 */
public void visuaoutput(String perco){
	try {
		    // Opens the file with the program Windows associates with it. The path is passed as one
		    // argument, so a path with spaces reaches the handler whole.
		    String[] cmd={"rundll32","url.dll,FileProtocolHandler",perco};
            Process proc = Runtime.getRuntime().exec(cmd);
            int exitVal=proc.waitFor();
            System.out.println("ExitValue: " + exitVal);
	}  catch (Throwable t)
	   {
            t.printStackTrace();
	   }
}
}
