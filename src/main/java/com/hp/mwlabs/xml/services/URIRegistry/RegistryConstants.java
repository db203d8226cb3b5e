/*
 * Holds fixed string names for registry settings, grouped under general, file store, cache, JDBC
 * store and custom store headings. Each is a compile-time constant, so Java copies its value into
 * every class that uses it. A change therefore takes effect in those classes only after they are
 * recompiled, and two constants in one group must not share a value.
 */
package com.hp.mwlabs.xml.services.URIRegistry;

public interface RegistryConstants 
{
	//General constants
	public final static String 	DEFAULT_REGISTRY		 	= "default-registry";
	public final static String 	REGISTRY_ELEMENT		 	= "registry";
	public final static String 	CLASS_NAME				 	= "class";
	
	//RegistryBean constants
	public final static String 	FILE_STORE_ELEMENT		 	= "file-store";
	public final static String 	FILE_STORE_DIRECTORY	 	= "store-directory";
	public final static String 	FILE_STORE_INDEX		 	= "store-file-path";
	public final static String 	CACHE_ELEMENT		 		= "cache";
	public final static String 	CACHE_SIZE			 		= "size";
	public final static String 	CACHE_POLICY			 	= "remove-policy";

	//JDBCRegistry constants
	public final static String 	JDBC_STORE_ELEMENT		 	= "jdbc-store";
	public final static String 	JDBC_STORE_USER			 	= "user";
	public final static String 	JDBC_STORE_URL			 	= "url";
	public final static String 	JDBC_STORE_PASSWORD		 	= "password";
	public final static String 	JDBC_STORE_DRIVER			= "driver";
	public final static String 	JDBC_STORE_DDL				= "create-ddl";
	public final static String 	JDBC_STORE_TABLE_NAME		= "table-name";
	
	//CustomStore constants
	public final static String 	CUSTOM_STORE_ELEMENT		= "custom-store";

}
