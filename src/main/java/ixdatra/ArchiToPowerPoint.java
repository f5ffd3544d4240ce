/*
 * Turns a JSON diagram description into a PowerPoint file with Apache POI. loadHumanImage parses
 * the JSON into a HumanImageData holding rectangles (ShapeData) and polylines with labels
 * (ConnectionData). createDeck then fits the diagram into the content placeholder of a
 * title-and-content slide with one scale factor. It draws each figure as a rectangle with text,
 * each connection as a freeform path with an optional arrow head, and each connection label as a
 * text box, then writes the deck. exportDeck runs the two steps in order.
 */
package ixdatra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFFreeformShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class ArchiToPowerPoint {

	/**
	 * Filled from JSON text that is upper-cased and passed to valueOf, so "middle" works but any
	 * other spelling throws IllegalArgumentException.
	 */
	enum HorizontalTextAlignment {
		LEFT,
		MIDDLE,
		RIGHT
	}
	
	enum VerticalTextAlignment {
		TOP,
		MIDDLE,
		BOTTOM
	}
	
	/**
	 * One label span of a connection; x and y are parsed, but createDeck places every label at the
	 * midpoint of the connection's last segment.
	 */
	static class TextSpanData {
		double x;
		double y;
		String data;
	}
	
	/**
	 * A figure in diagram units; bounds are multiplied by the fit scale and offset to the
	 * placeholder origin only when drawn.
	 */
	static class ShapeData {
		Rectangle2D.Double bounds = new Rectangle2D.Double();
		
		String text;
		String fillColor;
		String lineColor = "#000000";
		double lineWidth = 1;
		String borderColor;
		
		String fontName;
		double fontSize;
		String fontStyle;
		
		VerticalTextAlignment verticalTextAlignment = VerticalTextAlignment.TOP;
		HorizontalTextAlignment horizontalTextAlignment = HorizontalTextAlignment.LEFT;
	}
	
	/**
	 * Iteration yields the bend points in JSON order, which is the order the path is drawn in.
	 */
	static class ConnectionData implements Iterable<Point2D.Double> {
		String fontName;
		double fontSize;
		String fontStyle;
		String lineColor = "#000000";
		double lineWidth = 1;
		List<Point2D.Double> points = new ArrayList<>();
		List<TextSpanData> textSpans = new ArrayList<>();
		boolean endingArrow = false;

		@Override
		public Iterator<Point2D.Double> iterator() {
			return points.iterator();
		}
	}

	/**
	 * Field defaults are kept whenever the matching top-level JSON key is absent.
	 */
	static class HumanImageData {
		String title = "Archimate diagram";
		double defaultFontSize = 12;
		String defaultFontName = "monospace";
		Rectangle2D.Double bounds = new Rectangle2D.Double();
		List<ShapeData> shapes = new ArrayList<>();
		List<ConnectionData> connections = new ArrayList<>();
	}
	
	/**
	 * Parse errors and I/O errors from either step propagate to the caller; nothing is written if
	 * parsing fails.
	 */
	public static void exportDeck(String humanImageModel, String outputPath) throws Exception {
		HumanImageData humanImage = loadHumanImage(humanImageModel);
		File outputFile = new File(outputPath);
		createDeck(humanImage, outputFile);
	}
	
	/**
	 * Only these two entities are turned back into characters, so "&lt;b&gt; &amp;" becomes "<b>
	 * &amp;"; the patterns contain no regex metacharacters, so replaceAll acts as a literal
	 * replace.
	 */
	static String sanitizeText(String text) {
		return text.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
	}
	
	static HumanImageData loadHumanImage(String humanImageModel) throws Exception {
		HumanImageData ret = new HumanImageData();
		try (InputStream is = new ByteArrayInputStream(humanImageModel.getBytes(StandardCharsets.UTF_8))) {
			ObjectMapper om = new ObjectMapper();
			JsonNode rootNode = om.readTree(is);
			JsonNode diagramBounds = rootNode.get("bounds");
			// Jackson maps the object's x, y, width and height onto the rectangle's fields.
			Rectangle2D.Double bounds = om.convertValue(diagramBounds, Rectangle2D.Double.class);
			if (rootNode.get("title") != null) {
				ret.title = rootNode.get("title").asText();
			}
			if (rootNode.get("defaultFontSize") != null) {
				ret.defaultFontSize = rootNode.get("defaultFontSize").asDouble();
			}
			if (rootNode.get("defaultFontName") != null) {
				ret.defaultFontName = rootNode.get("defaultFontName").asText();
			}
			ret.bounds = bounds;
			JsonNode figuresNode = rootNode.get("figures");
			// The "figures" array must be present; an absent key yields null and the loop throws.
			for (JsonNode figureNode : figuresNode) {
				ShapeData shapeData = new ShapeData();
				JsonNode shapeBounds = figureNode.get("bounds");
				shapeData.bounds = om.convertValue(shapeBounds, Rectangle2D.Double.class);
				// fillColor and borderColor are required; a missing key throws here.
				shapeData.fillColor = figureNode.get("fillColor").asText();
				shapeData.borderColor = figureNode.get("borderColor").asText();
				if (figureNode.get("lineColor") != null) {
					shapeData.lineColor = figureNode.get("lineColor").asText();
				}
				if (figureNode.get("lineWidth") != null) {
					shapeData.lineWidth = figureNode.get("lineWidth").asDouble();
				}
				JsonNode shapeTextNode = figureNode.get("text");
				if (shapeTextNode != null) {
					JsonNode horizontalTextAlignmentNode = shapeTextNode.get("horizontalTextAlignment");
					JsonNode verticalTextAlignmentNode = shapeTextNode.get("verticalTextAlignment");
					if (verticalTextAlignmentNode != null) {
						shapeData.verticalTextAlignment = VerticalTextAlignment.valueOf(verticalTextAlignmentNode.asText().toUpperCase());
					}
					if (horizontalTextAlignmentNode != null) {
						shapeData.horizontalTextAlignment = HorizontalTextAlignment.valueOf(horizontalTextAlignmentNode.asText().toUpperCase());
					}
					// When a text node exists, fontName, fontStyle, fontSize and spans are all
					// required.
					shapeData.fontName = shapeTextNode.get("fontName").asText();
					shapeData.fontStyle = shapeTextNode.get("fontStyle").asText();
					shapeData.fontSize = shapeTextNode.get("fontSize").asDouble();
					StringBuilder sb = new StringBuilder();
					JsonNode spansNode = shapeTextNode.get("spans");
					for (JsonNode spanNode : spansNode) {
						// The separator goes only between spans, so spans "A","B" become "A\nB";
						// createDeck splits on it again to build one paragraph per span.
						if (sb.length() != 0) {
							sb.append("\n");
						}
						sb.append(spanNode.get("data").asText());
					}
					shapeData.text = sanitizeText(sb.toString());
				}
				ret.shapes.add(shapeData);
			}
			JsonNode connectionsNode = rootNode.get("connections");
			for (JsonNode connectionNode : connectionsNode) {
				JsonNode pointsNode = connectionNode.get("points");
				ConnectionData connectionData = new ConnectionData();
				// endingArrow is required on every connection.
				connectionData.endingArrow = connectionNode.get("endingArrow").asBoolean();
				if (connectionNode.get("lineColor") != null) {
					connectionData.lineColor = connectionNode.get("lineColor").asText();
				}
				if (connectionNode.get("lineWidth") != null) {
					connectionData.lineWidth = connectionNode.get("lineWidth").asDouble();
				}
				for (JsonNode pointNode : pointsNode) {
					Point2D.Double p = om.convertValue(pointNode, Point2D.Double.class);
					connectionData.points.add(p);
				}
				JsonNode connectionTextNode = connectionNode.get("text");
				if (connectionTextNode != null) {
					JsonNode spansNode = connectionTextNode.get("spans");
					// Without spans the font fields stay null and no labels are created.
					if (spansNode != null) {
						connectionData.fontName = connectionTextNode.get("fontName").asText();
						connectionData.fontStyle = connectionTextNode.get("fontStyle").asText();
						connectionData.fontSize = connectionTextNode.get("fontSize").asDouble();
						for (JsonNode spanNode : spansNode) {
							double spanX = spanNode.get("x").asDouble();
							double spanY = spanNode.get("y").asDouble();
							String spanData = spanNode.get("data").asText();
							TextSpanData textSpanData = new TextSpanData();
							textSpanData.x = spanX;
							textSpanData.y = spanY;
							textSpanData.data = spanData;
							connectionData.textSpans.add(textSpanData);
						}
					}
				}
				ret.connections.add(connectionData);
			}
		}
		return ret;
	}

	static void createDeck(HumanImageData humanImage, File outputFile) throws Exception {
		try (XMLSlideShow ppt = new XMLSlideShow()) {
			// This first slide stays blank, so the diagram ends up on the second slide.
			ppt.createSlide();

			XSLFSlideMaster defaultMaster = ppt.getSlideMasters().get(0);

			XSLFSlideLayout layout = defaultMaster.getLayout(SlideLayout.TITLE_AND_CONTENT);
			XSLFSlide slide1 = ppt.createSlide(layout);

			// In this layout placeholder 0 is the title and 1 is the body.
			XSLFTextShape contentShape = slide1.getPlaceholder(1);
			XSLFTextShape titleShape = slide1.getPlaceholder(0);
			
			// The body placeholder's position and size are read before it is removed and define
			// the drawing area.
			Rectangle2D anchor = contentShape.getAnchor();
			titleShape.setText(humanImage.title);
			
			double initialX = anchor.getX();
			double initialY = anchor.getY();
			
			Rectangle2D archiDiagram = new Rectangle2D.Double(anchor.getX(), anchor.getY(), humanImage.bounds.getWidth(), humanImage.bounds.getHeight());
			// Taking the smaller ratio keeps the aspect ratio: anchor 600x400 and diagram 1200x400
			// give min(0.5, 1.0) = 0.5, so the diagram is drawn 600x200.
			double scale = Math.min(anchor.getWidth()/archiDiagram.getWidth(), anchor.getHeight()/archiDiagram.getHeight());
			
			// A 1x1 image only supplies a Graphics2D for font metrics; the scaled size is
			// truncated to int, and these metrics use the default font for every label.
			BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			FontMetrics fm = g.getFontMetrics(new Font(humanImage.defaultFontName,Font.PLAIN,(int)(humanImage.defaultFontSize*scale)));
			g.dispose();
			
			// Dropping the placeholder leaves only the drawn shapes on the slide.
			slide1.removeShape(contentShape);
			
			for (ShapeData shapeData : humanImage.shapes) {
				XSLFTextShape shape = slide1.createAutoShape();				
				shape.setFillColor(Color.decode(shapeData.fillColor));
				shape.setLineColor(Color.decode(shapeData.borderColor));
				shape.setLineWidth(shapeData.lineWidth);
				shape.setShapeType(ShapeType.RECT);
				shape.setWordWrap(true);
				// Vertical alignment is set on the shape body and again, as font alignment, on
				// every paragraph below.
				if (shapeData.verticalTextAlignment != VerticalTextAlignment.TOP) {
					if (shapeData.verticalTextAlignment == VerticalTextAlignment.MIDDLE) {
						shape.setVerticalAlignment(VerticalAlignment.MIDDLE);
					} else {
						shape.setVerticalAlignment(VerticalAlignment.BOTTOM);						
					}
				} else {
					shape.setVerticalAlignment(VerticalAlignment.TOP);
				}
				if (shapeData.text != null) {
					// Each line becomes its own paragraph; split drops trailing empty lines.
					String[] lines = shapeData.text.split("\n");
					for (String line : lines) {
						XSLFTextParagraph newTextParagraph = shape.addNewTextParagraph();
						if (shapeData.horizontalTextAlignment != HorizontalTextAlignment.LEFT) {
							if (shapeData.horizontalTextAlignment == HorizontalTextAlignment.MIDDLE) {
								newTextParagraph.setTextAlign(TextParagraph.TextAlign.CENTER);
							} else {
								newTextParagraph.setTextAlign(TextParagraph.TextAlign.RIGHT);
							}
						} else {
							newTextParagraph.setTextAlign(TextParagraph.TextAlign.LEFT);
						}
						if (shapeData.verticalTextAlignment != VerticalTextAlignment.TOP) {
							if (shapeData.verticalTextAlignment == VerticalTextAlignment.MIDDLE) {
								newTextParagraph.setFontAlign(TextParagraph.FontAlign.CENTER);
							} else {
								newTextParagraph.setFontAlign(TextParagraph.FontAlign.BOTTOM);
							}
						} else {
							newTextParagraph.setFontAlign(TextParagraph.FontAlign.TOP);
						}
						newTextParagraph.setBulletFontSize(shapeData.fontSize*scale);
						newTextParagraph.setBullet(false);
						XSLFTextRun newTextRun = newTextParagraph.addNewTextRun();
						newTextRun.setFontFamily(shapeData.fontName);
						newTextRun.setFontSize(shapeData.fontSize*scale);
						// Style matching is a case-insensitive substring test, so "Bold Italic"
						// sets both.
						newTextRun.setItalic(shapeData.fontStyle.toLowerCase().indexOf("italic") != -1);
						newTextRun.setBold(shapeData.fontStyle.toLowerCase().indexOf("bold") != -1);
						newTextRun.setText(line);
					}
				}
				// Figure coordinates are scaled and offset with the same scale and origin used for
				// connection points, so figures and lines stay aligned.
				shape.setAnchor(autoscale(scale,initialX,initialY,shapeData.bounds));
			}
			for (ConnectionData connectionData : humanImage.connections) {
				boolean lineAdded = false;
				GeneralPath path = new GeneralPath();
				Point2D.Double previousPoint = null;
				// The label placement below reads points n-1 and n-2, so a connection needs at
				// least two points.
				int n = connectionData.points.size();
				for (int i=0; i<n; i++) {
					Point2D.Double currentPoint = scalePoint(scale,initialX,initialY,connectionData.points.get(i));
					// The first point starts the path; each later point extends it with a straight
					// segment.
					if (!lineAdded) {
						path.moveTo(currentPoint.getX(), currentPoint.getY());
						lineAdded = true;
					} else {
						path.lineTo(currentPoint.getX(), currentPoint.getY());
						// The arrow head is only added on the final segment.
						if (i == connectionData.points.size()-1) {
							if (connectionData.endingArrow) {
								double fromx = previousPoint.getX();
								double fromy = previousPoint.getY();
								double tox = currentPoint.getX();
								double toy = currentPoint.getY();
								// arrow head: two strokes at +/- 30 degrees from the last segment
								double dx = tox - fromx;
								double dy = toy - fromy;
								// The head length is fixed in slide points and does not follow the
								// scale.
								double headlen = 6;
								double angle = Math.atan2(dy, dx);
								// The last segment is traced again, then two strokes go back from
								// the tip; from (0,0) to (10,0) the angle is 0 and the strokes end
								// at about (4.80, 3) and (4.80, -3).
								path.moveTo(fromx, fromy);
								path.lineTo(tox, toy);
								path.lineTo(tox - headlen * Math.cos(angle - Math.PI / 6), toy - headlen * Math.sin(angle - Math.PI / 6));
								path.moveTo(tox, toy);
								path.lineTo(tox - headlen * Math.cos(angle + Math.PI / 6), toy - headlen * Math.sin(angle + Math.PI / 6));
							}
						}
					}
					previousPoint = currentPoint;
				}
				// A freeform is only created when at least one point was visited.
				if (lineAdded) {
					XSLFFreeformShape shape = slide1.createFreeform();
					shape.setPath(path);
					shape.setLineWidth(connectionData.lineWidth);
					shape.setLineColor(Color.decode(connectionData.lineColor));
				}
				// The label anchor is the midpoint of the last segment in diagram units, e.g.
				// (0,0) and (100,50) give (50,25) before scaling.
				double px = (connectionData.points.get(n-1).x + connectionData.points.get(n-2).x)/2.0;
				double py = (connectionData.points.get(n-1).y + connectionData.points.get(n-2).y)/2.0;
				Point2D.Double dp = scalePoint(scale,initialX,initialY,new Point2D.Double(px,py));
				for (TextSpanData textSpan : connectionData.textSpans) {
					// The box is twice the text width measured in the default font, is one line
					// high, and is centred on the midpoint.
					double fw = fm.stringWidth(textSpan.data)*2;
					XSLFTextBox textBox = slide1.createTextBox();
					textBox.setAnchor(new Rectangle2D.Double(dp.x-fw/2.0,dp.y-fm.getHeight()/2,fw,fm.getHeight()));
					XSLFTextRun newTextRun = textBox.addNewTextParagraph().addNewTextRun();
					newTextRun.setFontFamily(connectionData.fontName);
					newTextRun.setFontSize(scale*connectionData.fontSize);
					newTextRun.setItalic(connectionData.fontStyle.toLowerCase().indexOf("italic") != -1);
					newTextRun.setBold(connectionData.fontStyle.toLowerCase().indexOf("bold") != -1);
					newTextRun.setText(textSpan.data);
					// Autofit is off so the box keeps the computed size.
					textBox.setTextAutofit(TextShape.TextAutofit.NONE);
				}
			}
			// Writing inside the slideshow's try block ensures it is closed after the file is
			// written.
			try (FileOutputStream fos = new FileOutputStream(outputFile)) {
				ppt.write(fos);
			}
		}
	}
	
	/**
	 * Maps a diagram point onto the slide: ratio 0.5 with initialX 36 sends x = 100 to 86.
	 */
	static Point2D.Double scalePoint(double ratio, double initialX, double initialY, Point2D.Double point) {
		return new Point2D.Double(ratio*point.getX() + initialX, ratio*point.getY() + initialY);
	}
	
	/**
	 * Offsets apply to the position only and the size is just scaled; the diagram bounds' own x
	 * and y are never subtracted, so positions are measured from diagram origin (0,0).
	 */
	static Rectangle2D.Double autoscale(double ratio, double initialX, double initialY, Rectangle2D orig) {
		return new Rectangle2D.Double(orig.getX()*ratio+initialX, ratio*orig.getY()+initialY, orig.getWidth()*ratio, orig.getHeight()*ratio);
	}

}
