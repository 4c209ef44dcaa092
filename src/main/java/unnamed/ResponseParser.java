/*
 * Consumes one JSON response object from the web service, dispatching on its top-level names.
 * Publications are parsed and written to the database, and news is stored and notified only when
 * the settings enable both news and notifications. A KO status aborts with an IOException. The
 * reader and the writable database opened in the constructor are closed when parsing ends, so each
 * instance parses one response.
 */
package unnamed;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.ui.NewsDetailsActivity;

public class ResponseParser {
	
	private JsonReader reader = null;
	private PublicationDatabase repository = null;
	private ArrayList<Publication> publications = null;
	private boolean resetDb;
	
	public ResponseParser(Context context, JsonReader reader, boolean resetDb){
		this.reader = reader;
		this.resetDb = resetDb;
		repository = PublicationDatabase.openWritable(context);
		publications = new ArrayList<Publication>();
	}
	
	public void parseResponse() throws IOException{
		
		try{
			String name = null;
			reader.beginObject();
			while(reader.hasNext()){
				name = reader.nextName();
				switch(name){
					case "status": {
						// On KO, the next name is read, and the string after it becomes the
						// exception message; the finally block still closes both resources.
						if("KO".equalsIgnoreCase(reader.nextString())){
							reader.nextName();
							throw new IOException(reader.nextString());
						}
						break;
					}
					case "requestCountry": {
						reader.skipValue();
						break;
					}
					case "publicationsList": {
						reader.beginArray();
						Publication pub = null;
						while(reader.hasNext()){
							pub = parsePublication();
							// A publication that fails to parse comes back null and is skipped, so
							// one bad entry does not stop the rest of the list.
							if(pub != null){
								publications.add(pub);
							}
						}
						reader.endArray();
						// Storage happens only once the whole array is read, with resetDb passed
						// through to the replacement.
						repository.replacePublications(publications, resetDb);
						break;
					}
					case "newsList": {
						if(MangaMemoApplication.getInstance().getSettings().isNews() && MangaMemoApplication.getInstance().getSettings().isNotifications()){
							reader.beginArray();
							ArrayList<News> newsList = new ArrayList<News>();
							News news = null;
							while(reader.hasNext()){
								news = null;
								try{
									news = new News(reader);
								}catch(IOException | IllegalArgumentException ex){
									Log.e("MangaMemo", "Eccezione in fase di parsing News dell'oggeto JSON tornato dal servizio web: "+ex.getMessage());
								}
								if(news != null){
									newsList.add(news);
								}
							}
							reader.endArray();
							// This is called before replaceNews, so it runs against the stored
							// news as it was before this response.
							ArrayList<News> newNews = repository.getNewerNews(newsList);
							if(!newsList.isEmpty()){
								repository.replaceNews(newsList);
								NewsDetailsActivity.notifyNews(MangaMemoApplication.getInstance(), newNews);
							}
						}else{
							// When news is off, the whole array is skipped without being parsed.
							reader.skipValue();
						}
						break;
					}
					default: {
						Log.w("MangaMemo", "Valore \""+name+"\" sconosciuto in parsing JSON");
						reader.skipValue();
						break;
					}
				}
			}
			reader.endObject();
		}
		finally{
			reader.close();
			repository.close();
		}
	}
	
	private Publication parsePublication(){
		Publication publication = null;
		try{
			publication = new Publication(reader);
		}catch(IOException | IllegalArgumentException ex){
			Log.e("MangaMemo", "Eccezione in fase di parsing Publication dell'oggeto JSON tornato dal servizio web: "+ex.getMessage());
		}
		return publication;
	}
	
	public ArrayList<Publication> getPublications(){
		return this.publications;
	}
}
