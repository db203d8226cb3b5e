package com.hp.mw.xml.jaxp;

import java.security.InvalidParameterException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

/**
* Interface for the Jaxp component.
*/
public interface JaxpServiceInt {

   /**
    * Get the DocumentBuilder associated to the given name.
    *
    * @param configSetName to use to get the associated DocumentBuilder instance.
    * @return the DocumentBuilder associated to the given name.
    * @exception InvalidParameterException configSetName was not registered already.
    */
    DocumentBuilder getDocumentBuilderByName(String configSetName) throws InvalidParameterException;
   /**
    * Get the DocumentBuilder associated to the given class.
    *
    * @param builderClassName to use to get the associated DocumentBuilder instance.
    * @return the DocumentBuilder associated to the given class.
    * @exception InvalidParameterException class was not registered already.
    */
    DocumentBuilder getDocumentBuilderByClassName(String builderClassName) throws InvalidParameterException;
   /**
    * Get a newly created DocumentBuilder associated to the default Document Builder factory.
    *
    * @return the DocumentBuilder associated to the default factory.
    */
    DocumentBuilder getDocumentBuilder();

   /**
    * Get the SAXParser associated to the given name.
    *
    * @param configSetName to use to get the associated SAXParser instance.
    * @return the SAXParser associated to the given name.
    * @exception InvalidParameterException configSetName was not registered already.
    */
    SAXParser getSAXParserByName(String configSetName) throws InvalidParameterException;
   /**
    * Get the SAXParser associated to the given class.
    *
    * @param saxParserClassName to use to get the associated SAXParser instance.
    * @return the SAXParser associated to the given class.
    * @exception InvalidParameterException class was not registered already.
    */
    SAXParser getSAXParserByClassName(String saxParserClassName) throws InvalidParameterException;
   /**
    * Get a newly created SAXParser associated to the default SAX Parser factory
    * using default properties.
    *
    * @return the SAXParser associated to the default factory.
    */
    SAXParser getSAXParser();


   /**
    * Get the Transformer associated to the given name.
    *
    * @param configSetName to use to get the associated Transformer instance.
    * @param xsltSource the stylesheet to create the Transformer from.
    * @return the Transformer associated to the given name.
    * @exception InvalidParameterException configSetName was not registered already.
    */
    Transformer getTransformerByName(String configSetName, Source xsltSource) throws InvalidParameterException;
   /**
    * Get the Transformer associated to the given class.
    *
    * @param transFactoryClass to use to get the associated Transformer instance.
    * @param xsltSource the stylesheet to create the Transformer from.
    * @return the Transformer associated to the given class.
    * @exception InvalidParameterException class was not registered already.
    */
    Transformer getTransformerByClassName(String transFactoryClass, Source xsltSource) throws InvalidParameterException;
   /**
    * Get a newly created Transformer associated to the default Transformer factory.
    *
    * @param xsltSource the stylesheet to create the Transformer from.
    * @return the Transformer associated to the default transfromer factory.
    */
    Transformer getTransformer(Source xsltSource) throws InvalidParameterException;

   /**
    * Create a reusable Templates from the given stylesheet to use in getting a Transformer
    * associated to the given logical name.
    *
    * @param name the logical name for the TransformerFactory associated to the templates.
    * @param xsltSource to create Templates from.
    * @return the Templates associated to the given name.
    * @exception InvalidParameterException name was not registered already.
    */
    Templates getTemplatesByName(String name, Source xsltSource) throws InvalidParameterException;
   /**
    * Create a reusable Templates from the given stylesheet to use in getting a Transformer
    * associated to the given class.
    *
    * @param transFactoryClass the TransformerFactory class associated to the templates.
    * @param xsltSource to create Templates from.
    * @return the Templates associated to the given class.
    * @exception InvalidParameterException class was not registered already.
    */
    Templates getTemplatesByClassName(String transFactoryClass, Source xsltSource) throws InvalidParameterException;
   /**
    * Create a reusable Templates from the given stylesheet to use in getting a Transformer
    * associated to the default Transformer factory.
    *
    * @param xsltSource to create Templates from.
    * @return the Templates associated to the default factory.
    */
    Templates getTemplates(Source xsltSource) throws InvalidParameterException;
   /**
    * Create a Transformer from the given Template.
    *
    * @param templates to create a transformer from.
    * @return the Transformer associated to the given templates.
    */
    Transformer getTransformerFromTemplates(Templates templates) throws InvalidParameterException;

}
