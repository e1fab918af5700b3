/*
 * Loads cliptsa.properties from the directory in config_file_path into one static Properties
 * object that every instance shares, and offers typed lookups on it. Each constructor calls
 * initialize. It takes the static lock and reloads only when the file's modification time differs
 * from the recorded one or nothing is loaded yet. A failed load resets both timestamps so the next
 * construction retries.
 */
package com.welnonor.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

public class Configuration {
	protected  static Object object_lock = new Object();

	protected static Properties config_props = null;

	protected static long lastModified=0;

	private static long file_last_modified = 0L;

	private static String config_file_name = "cliptsa.properties";

	/**
	 * Static, so a path given to one constructor applies to every later instance; while it is
	 * null, new File(null, name) resolves the bare file name against the working directory.
	 */
	public static String config_file_path =null;


	public Configuration() throws Exception {
		initialize();
	}

	public Configuration(String sConfigFilePath) throws Exception {
	  config_file_path = sConfigFilePath;
		initialize();
	}
	
	protected void initialize() throws Exception {
		synchronized(object_lock) {
			try {
				boolean bNeedUpdate = false;

				String sPropFile = joinpath(config_file_path, config_file_name);
				File oSystemFile = new File(sPropFile);
				if( !oSystemFile.canRead() )
					throw new Exception( getClass().getName() + " - Can't open System Configuration file: " + sPropFile );
	            
				if(file_last_modified != oSystemFile.lastModified() ||
						config_props==null) {
					bNeedUpdate = true;
				}
				
				if( bNeedUpdate ) {
					// The new object is assigned before load finishes, so a failed load leaves
					// config_props non-null; the zeroed timestamps in the catch still force a
					// reload next time.
					config_props  = new Properties();
					FileInputStream oFileIn = new FileInputStream(oSystemFile);
					try {
						config_props.load(new BufferedInputStream(oFileIn));
					} finally {
						oFileIn.close();
					}

					file_last_modified = oSystemFile.lastModified();
					lastModified = System.currentTimeMillis();
				}
			}catch( Exception e ) {
				lastModified = 0;
				file_last_modified = 0;
				
				throw new Exception( getClass().getName() + " - Can't load Configuration File: " + e.getMessage() );
			}
		}
	}

	//config home 디렉토리와 해당 경로를 합침
	public static String joinpath(final String... names) {
		if (names.length == 0) {
			return "";
		}else if( names.length==1){
			return names[0];
		}else {
			// Joins right to left by recursion: joinpath("/etc/clip", "cliptsa.properties") gives
			// "/etc/clip/cliptsa.properties" where the separator is a slash.
			return new File(names[0], joinpath(Arrays.copyOfRange(names, 1, names.length))).getPath();
		}
	}

	/**
	 * Home 환경설정 값을 문자값으로 리턴하는 함수
	 */
	public String get (String key ){
		return getString (key) ;
	}


	/**
	 * Home 환경설정 값을 Boolean 으로 리턴하는 함수
	 */ 	  
	public boolean getBoolean( String key )
	{ 
	  boolean value = false;
	  
	  try
	  {	    
		  // A missing key gives false rather than an exception, because Boolean treats null as
		  // false; only "true", ignoring case, gives true.
		  value = new Boolean( config_props.getProperty( key ) ).booleanValue();
	  }
	  catch( Exception e )
	  {
	    throw new IllegalArgumentException( "Illegal Boolean Key : " + key );
	  }
	  
	  return value;
	}
	
	/**
	 * Home 환경설정 값을 Int 으로 리턴하는 함수
	 */ 	  
	public int getInt( String key )
	{ 
	  int value = -1;
	  
	  try
	  {
		  // A missing key or a value such as "12a" makes parseInt throw, and it is rethrown; the
		  // -1 initial value is never returned.
		  value = Integer.parseInt(config_props.getProperty( key ));
	  }
	  catch( Exception e )
	  {
	    throw new IllegalArgumentException( "Illegal Integer Key : " + key );
	  }
	  
	  return value;
	}
	
	/**
	 * Home 환경설정 값을 Char 으로 리턴하는 함수
	 */ 	  
	public char getChar( String key )
	{ 
	  char value;
	  
	  try
	  {
		  String tmp = config_props.getProperty( key );
		  if( tmp == null )
			  throw new Exception("value of key(" + key + ") is null");
		  
		  // An empty value makes charAt(0) throw, which is reported the same way as a missing key.
		  value = tmp.charAt(0);
	  }
	  catch( Exception e )
	  {
	    throw new IllegalArgumentException( "Illegal Charater Key : " + key );
	  }
	  
	  return value;
	}

	/**
	 * Home 환경설정 값을 Properties으로 리턴하는 함수
	 */ 	
	public Properties getProperties( )
	{
	  return config_props;
	}

	/**
	 * Home 환경설정에서 문자열 값을 Load하는 함수
	 */   
	public String getString( String key )
	{
	  String value = null;

	  String tmp;
	  
	  try
	  {
		  tmp = config_props.getProperty( key );
		  
		  // Unlike the other getters, a missing key yields an empty string instead of an
		  // exception.
		  if( tmp == null )
			  tmp = "";
	  }
	  catch( Exception e )
	  {
	    throw new IllegalArgumentException( "Illegal String Key : " + key );
	  }
	  
	  value = tmp;
	  
	  return value;
	}
	
	public long lastModified(){
		return lastModified;
	}
}
