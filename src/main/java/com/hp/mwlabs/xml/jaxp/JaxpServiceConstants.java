package com.hp.mwlabs.xml.jaxp;

/**
 * This interface defines the JaxpService error constants.
 *
 */
public interface JaxpServiceConstants {

    /**
     * Codes run from 401 to 416, the first twelve in groups of three per component: logical name,
     * class name, default; keep new codes unique and within this block.
     */
    public static final int NO_DOC_BUILD_LOGICAL_NAME    = 401;
    public static final int NO_DOC_BUILD_CLASS_NAME      = 402;
    public static final int NO_DOC_BUILD_DEFAULT         = 403;
    public static final int NO_SAX_PARSER_LOGICAL_NAME   = 404;
    public static final int NO_SAX_PARSER_CLASS_NAME     = 405;
    public static final int NO_SAX_PARSER_DEFAULT        = 406;
    public static final int NO_TRANSFORMER_LOGICAL_NAME  = 407;
    public static final int NO_TRANSFORMER_CLASS_NAME    = 408;
    public static final int NO_TRANSFORMER_DEFAULT       = 409;
    public static final int NO_TEMPLATES_LOGICAL_NAME    = 410;
    public static final int NO_TEMPLATES_CLASS_NAME      = 411;
    public static final int NO_TEMPLATES_DEFAULT         = 412;
    /**
     * These two cover template handling only, not builders or parsers.
     */
    public static final int TEMPLATES_NOT_INITIALIZED    = 413;
    public static final int TRANSFORMER_FROM_TEMPLATES_FAILED = 414;
    /**
     * The service could not be initialized or reconfigured; 415 is the templates pool's.
     */
    public static final int SERVICE_CONFIGURATION_FAILED = 416;
}
