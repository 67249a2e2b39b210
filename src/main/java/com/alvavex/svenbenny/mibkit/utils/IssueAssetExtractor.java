/*
 * Turns the readable text of a downloaded issue into per-vertical .txt files in the issue's
 * verticalsText folder. processIssue checks the issue folder and the search-enable flag in
 * issue.xml, then walks each vertical listed there with a 1-based index. For each vertical,
 * extractVerticalText first tries the paragraphs of vertical_text.xml. When that file exists but
 * holds no content, it tries one page of every PDF in shared_assets, then a lone PDF in the
 * vertical's assets folder, then PDFs matched to the img tags of vertical.xml. At most one of
 * these sources is used per vertical, and the methods share nothing but the files on disk.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class IssueAssetExtractor
{
  /**
   * searchPath must contain a '/', since both substrings rely on lastIndexOf. For
   * "/files/issues/cache/42" the parent is "/files/issues/cache" and its last segment is "cache".
   * The issue also needs search-enable="1"; any other value, a missing attribute or a missing
   * issue.xml leaves the folder untouched.
   */
  public static void processIssue(Context context, String searchPath)
  {
    // issues stored directly in the "cache" folder are skipped
    String parentPath = searchPath.substring(0, searchPath.lastIndexOf("/"));
    String cacheFolderName = parentPath.substring(
        parentPath.lastIndexOf("/") + 1, parentPath.length());

    // The null check guards the equals call; each getSearchEnable call reads issue.xml from disk
    // again.
    if (!cacheFolderName.equals("cache") 
        && getSearchEnable(searchPath) != null 
        && getSearchEnable(searchPath).equals("1") 
    )
    {
      File issueFile = new File(searchPath, "issue.xml");
      if (issueFile.exists())
      {
        XmlPullParser xpp;
		try {
			// This is the 1-based position of the vertical in issue.xml. It becomes the page
			// number taken from shared PDFs and part of every output file name, so reordering
			// verticals changes both.
			int currentVerticalIndex = 0;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			FileInputStream fis = new FileInputStream(issueFile);
			try {
			xpp.setInput(fis, null);

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
		        if (eventType != XmlPullParser.START_DOCUMENT && eventType == XmlPullParser.START_TAG && xpp.getName().equals("vertical"))
		        {
					currentVerticalIndex++;
		          String linkToVertical = xpp.getAttributeValue(null, "link");
		          // A vertical with no link attribute passes null, which becomes the text "null"
		          // inside the paths built downstream.
		          extractVerticalText(context, searchPath, linkToVertical, currentVerticalIndex);
		        }
				eventType = xpp.next();
			}
			} finally {
				fis.close();
			}
		} catch (XmlPullParserException e) {
	      } catch (FileNotFoundException e) {
			e.printStackTrace();
	      } catch (IOException e) {
			e.printStackTrace();
	      }
      }
    }
  }

  /**
   * Each matching start tag overwrites the value, so the attribute of the last <issue> tag wins.
   * The result is null when the file is missing, has no issue element, or lacks the attribute, or
   * when the XML fails before any issue tag is read.
   */
  private static String getSearchEnable(String path)
  {
    String searchEnable = null;
    File xmlFile = new File(path, "issue.xml");
    if (xmlFile.exists())
    {
      XmlPullParser xpp;
      try
      {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        xpp = factory.newPullParser();
        FileInputStream fis = new FileInputStream(xmlFile);
        try
        {
        xpp.setInput(fis, null);

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
          if ((eventType != XmlPullParser.START_DOCUMENT) && (eventType == XmlPullParser.START_TAG) && (xpp.getName().equals("issue")))
          {
            searchEnable = xpp.getAttributeValue(null, "search-enable");
          }
          eventType = xpp.next();
        }
        } finally {
          fis.close();
        }
      } catch (XmlPullParserException localXmlPullParserException) {
      } catch (FileNotFoundException e) {
		e.printStackTrace();
      } catch (IOException e) {
		e.printStackTrace();
      }
    }
    return searchEnable;
  }

  /**
   * Nothing happens when verticals/<link>/vertical_text.xml is absent. The asset fallbacks run
   * only when the file exists but hasVerticalText reports no content.
   */
  private static void extractVerticalText(Context context, String issuePath, String linkToVertical, int currentVerticalIndex)
  {
    File verticalXMLDocument = new File(issuePath, "verticals" + File.separator + linkToVertical + File.separator + "vertical_text.xml");
    if (verticalXMLDocument.exists())
    {
      try {
		if (hasVerticalText(verticalXMLDocument))
		{
		  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		  factory.setNamespaceAware(true);
		  XmlPullParser xpp = factory.newPullParser();

		  FileInputStream fis = new java.io.FileInputStream(verticalXMLDocument);
		  try {
		  xpp.setInput(fis, null);

		  int eventType = xpp.getEventType();
		  while (eventType != XmlPullParser.END_DOCUMENT)
		  {
			if (eventType != XmlPullParser.START_DOCUMENT && eventType == XmlPullParser.START_TAG && xpp.getName().equals("p"))
			{
			  // Only <p> elements with a pixel attribute produce output, and each becomes its own
			  // file, so five such paragraphs yield five files.
			  String pixelTag = xpp.getAttributeValue(null, "pixel");
			  if (pixelTag != null)
			  {
			    File verticalTextFolder = new File(issuePath + File.separator + "verticalsText");
			    if (verticalTextFolder.exists() || verticalTextFolder.mkdirs())
			    {
			      long timeStamp = System.currentTimeMillis();
			      // pixel must hold at least two whitespace-separated tokens, and the second is
			      // the page: "0 7 120" gives "7". A leading space yields an empty first token, so
			      // " 7 120" also gives "7".
			      String[] splittedPixel = pixelTag.split("\\s+");
			      String pageNr = splittedPixel[1];

			      // file name: <vertical>m@g+p:<page>m@g+<vertical index>m@g+<timestamp>.txt
			      File textToWriteInto = new File(verticalTextFolder, linkToVertical + "m@g+p:" + pageNr + "m@g+" + currentVerticalIndex + "m@g+" + timeStamp + ".txt");
			      // The timestamp is bumped until the name is free. At 1000 with ...m@g+1000.txt
			      // already present, the file becomes ...m@g+1001.txt.
			      while (textToWriteInto.exists())
			      {
			        timeStamp++;
			        textToWriteInto = new File(verticalTextFolder, linkToVertical + "m@g+p:" + pageNr + "m@g+" + currentVerticalIndex + "m@g+" + timeStamp + ".txt");
			      }
			      FileOutputStream fos = new FileOutputStream(textToWriteInto);
			      try
			      {
				    // nextText returns the element's text and leaves the parser on </p>, so the
				    // next() below continues after the paragraph. A <p> with child elements throws
				    // XmlPullParserException, which ends this vertical's scan; files already
				    // written stay. Bytes use the platform default charset.
				    fos.write(xpp.nextText().getBytes());
			      } finally {
				    fos.close();
			      }
			    }
			  }
			}
			eventType = xpp.next();
		  }
		  } finally {
			fis.close();
		  }
		}
		else
		{
		  // vertical_text.xml exists here but is empty or unparseable, so the text comes from PDF
		  // assets.
		  extractSharedAssets(context, issuePath, linkToVertical, currentVerticalIndex);
		}
	} catch (XmlPullParserException localXmlPullParserException) {
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
    }
  }

  /**
   * Each .pdf directly inside issuePath/shared_assets contributes page currentVerticalIndex only,
   * so the third vertical gets page 3 of every shared PDF. The "0" slot stands where the paragraph
   * route writes "p:<page>". Without a shared_assets folder, the vertical's own assets are tried.
   */
  private static void extractSharedAssets(Context context, String issuePath, String linkToVertical, int currentVerticalIndex)
  {
    File sharedAssetsFolder = new File(issuePath, "shared_assets");

    if (sharedAssetsFolder.exists())
    {
      File[] assetFiles = sharedAssetsFolder.listFiles();
      for (int i = 0; i < assetFiles.length; i++)
      {
        File currentFile = assetFiles[i];
        if ((currentFile.isFile()) && (currentFile.getName().endsWith(".pdf")))
        {
          File verticalTextFolder = new File(issuePath + File.separator + "verticalsText");
          if (!verticalTextFolder.exists())
          {
            if (!verticalTextFolder.mkdirs())
              continue;
          }
          long timeStamp = System.currentTimeMillis();
          String pageNr = "0";

          File smarttextFileName = new File(verticalTextFolder, linkToVertical + "m@g+" + pageNr + "m@g+" + currentVerticalIndex + "m@g+" + timeStamp + ".txt");
          try
          {
            // PDFBox on Android needs its resources initialised with a Context before a document
            // is loaded.
            PDFBoxResourceLoader.init(context);
            PDDocument pdDocument = PDDocument.load(currentFile);
            try
            {

            com.tom_roush.pdfbox.text.PDFTextStripper stripper = new com.tom_roush.pdfbox.text.PDFTextStripper();
            // Start and end are both the vertical index, which limits extraction to that single
            // 1-based page.
            stripper.setStartPage(currentVerticalIndex);
            stripper.setEndPage(currentVerticalIndex);
            String writeString = stripper.getText(pdDocument);

            FileOutputStream fos = new FileOutputStream(smarttextFileName);
            try
            {
              fos.write(writeString.getBytes());
            }
            finally {
              // The output stream is closed before the document. An IOException only drops the
              // current PDF; later files are still tried.
              fos.close();
            }
            } finally {
              pdDocument.close();
            }
          } catch (IOException e) {
			e.printStackTrace();
          }
        }
      }
    }
    else
    {
      extractSingleAsset(context, issuePath, linkToVertical, currentVerticalIndex);
    }
  }

  /**
   * Handles an assets folder with exactly one entry: if it is a .pdf file, the text of the whole
   * document is written, named with "0" and the vertical index. Zero or several entries go to
   * extractAssetsByXml. A missing assets folder ends the chain with no output.
   */
  private static void extractSingleAsset(Context context, String issuePath, String linkToVertical, int currentVerticalIndex)
  {
    File verticalFolder = new File(issuePath, "verticals" + File.separator + linkToVertical + File.separator + "assets");

    if (verticalFolder.exists())
    {
      File[] assetsFolder = verticalFolder.listFiles();
      int assetsFolderLength = assetsFolder.length;
      if (assetsFolderLength == 1)
      {
        for (int i = 0; i < assetsFolder.length; i++)
        {
          File currentFile = assetsFolder[i];
          if ((currentFile.isFile()) && (currentFile.getName().endsWith(".pdf")))
          {
            File verticalTextFolder = new File(issuePath + File.separator + "verticalsText");
            if (!verticalTextFolder.exists())
            {
              if (!verticalTextFolder.mkdirs())
                continue;
            }
            long timeStamp = System.currentTimeMillis();
            String pageNr = "0";

            File smarttextFileName = new File(verticalTextFolder, linkToVertical + "m@g+" + pageNr + "m@g+" + currentVerticalIndex + "m@g+" + timeStamp + ".txt");
            try
            {
              PDFBoxResourceLoader.init(context);
              PDDocument pdDocument = PDDocument.load(currentFile);
              try
              {

              com.tom_roush.pdfbox.text.PDFTextStripper stripper = new com.tom_roush.pdfbox.text.PDFTextStripper();
              // No page range is set, so every page's text goes into the one file.
              String writeString = stripper.getText(pdDocument);

              FileOutputStream fos = new FileOutputStream(smarttextFileName);
              try
              {
                fos.write(writeString.getBytes());
              }
              finally {
                fos.close();
              }
              } finally {
                pdDocument.close();
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
      else
        extractAssetsByXml(context, issuePath, linkToVertical);
    }
  }

  /**
   * Matches PDFs in verticals/<link>/assets against the img tags of vertical.xml and writes one
   * file per match. It only acts when the folder holds more than one entry, so the call made for
   * an empty folder does nothing.
   */
  private static void extractAssetsByXml(Context context, String issuePath, String linkToVertical)
  {
    File verticalFolder = new File(issuePath, "verticals" + File.separator + linkToVertical + File.separator + "assets");
    if (verticalFolder.exists())
    {
      File[] assetsFolder = verticalFolder.listFiles();
      int assetsFolderLength = assetsFolder.length;
      if (assetsFolderLength > 1)
      {
        File verticalXMLDocument = new File(issuePath, "verticals" + File.separator + linkToVertical + File.separator + "vertical.xml");
        if (verticalXMLDocument.exists())
        {
          // The slide id comes from the most recent <slide> and is never reset, so an img after
          // that slide still carries its id. The page counter counts every img tag, matched or
          // not.
          String currentImgSrc = null;
          String currentSlideID = null;
          int currentAssetPageNumber = 0;

          XmlPullParser xpp;
          try
          {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();

            FileInputStream fis = new java.io.FileInputStream(verticalXMLDocument);
            try
            {

            xpp.setInput(fis, null);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
              if ((eventType != XmlPullParser.START_DOCUMENT) && (eventType == XmlPullParser.START_TAG))
              {
                String tagName = xpp.getName();
                if (tagName.equals("slide"))
                {
                  currentSlideID = xpp.getAttributeValue(null, "slide-id");
                }
                if (tagName.equals("img"))
                {
                  // The count comes before matching. With three img tags where only the third
                  // names a PDF, that file is numbered t:3.
                  currentAssetPageNumber++;
                  for (int i = 0; i < assetsFolder.length; i++)
                  {
                    File currentFile = assetsFolder[i];
                    // src is read only after a file passes the .pdf test. It is compared with the
                    // bare file name after the last '/', so a src holding a directory part never
                    // matches.
                    if ((currentFile.isFile()) && (currentFile.getName().endsWith(".pdf")) && ((currentImgSrc = xpp.getAttributeValue(null, "src")).equals(currentFile.toString().substring(currentFile.toString().lastIndexOf("/") + 1))))
                    {
                      File verticalTextFolder = new File(issuePath + File.separator + "verticalsText");
                      if (!verticalTextFolder.exists())
                      {
                        if (!verticalTextFolder.mkdirs())
                          continue;
                      }
                      long timeStamp = System.currentTimeMillis();

                      String pageCountPrefix = "t:";
                      File smarttextFile;
                      // With a slide the name is <link>m@g+0m@g+<slide-id>m@g+<time>.txt. Without
                      // one, the img count with the prefix t: takes that place, as in
                      // <link>m@g+0m@g+t:2m@g+<time>.txt.
                      if (currentSlideID != null)
                      {
                        smarttextFile = new File(verticalTextFolder, linkToVertical + "m@g+" + "0" + "m@g+" + currentSlideID + "m@g+" + timeStamp + ".txt");
                      }
                      else
                      {
                        smarttextFile = new File(verticalTextFolder, linkToVertical + "m@g+" + "0" + "m@g+" + pageCountPrefix + currentAssetPageNumber + "m@g+" + timeStamp + ".txt");
                      }

                      // As in the other PDF routes, an IOException only drops this PDF; the
                      // remaining img tags of this vertical are still processed.
                      try
                      {
                      PDFBoxResourceLoader.init(context);
                      PDDocument pdDocument = PDDocument.load(currentFile);
                      try
                      {
                      
                      com.tom_roush.pdfbox.text.PDFTextStripper stripper = new com.tom_roush.pdfbox.text.PDFTextStripper();
                      String writeString = stripper.getText(pdDocument);

                      FileOutputStream fos = new FileOutputStream(smarttextFile);
                      try
                      {
                        fos.write(writeString.getBytes());
                      }
                      finally {
                        fos.close();
                      }
                      } finally {
                        pdDocument.close();
                      }
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
              }

              eventType = xpp.next();
            }
            } finally {
              fis.close();
            }
          } catch (XmlPullParserException localXmlPullParserException) {
          } catch (FileNotFoundException e) {
			e.printStackTrace();
          } catch (IOException e) {
			e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Reports whether the first <vertical_text> element of the DOM-parsed file has any child node.
   * Whitespace counts, so "<vertical_text> </vertical_text>" returns true and no PDF fallback
   * runs. Parser or IO errors return false, which sends the caller to the PDF routes.
   */
  private static boolean hasVerticalText(File verticalXMLDocument)
  {
    try
    {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(verticalXMLDocument);

      NodeList nList = doc.getElementsByTagName("vertical_text");
      Node insideTag = nList.item(0);

      Element eElement = (Element)insideTag;
      return eElement.getChildNodes().getLength() > 0;
    }
    catch (ParserConfigurationException e) {
	  e.printStackTrace();
    } catch (SAXException e) {
	  e.printStackTrace();
    } catch (IOException e) {
	  e.printStackTrace();
    }
    return false;
  }
}
