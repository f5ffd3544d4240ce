/*
 * These tests build diagram JSON from string fragments, run it through
 * ArchiToPowerPoint.exportDeck into a temporary file, reopen the deck with POI and inspect its
 * last slide. Expected positions are not fixed numbers: they come from the content placeholder of
 * the first master's title-and-content layout, which is offset and scaled by the smaller of
 * width/400 and height/200. Freeform connection paths are flattened into lists of segment types
 * and points, rounded to two decimals, so they can be compared with assertEquals.
 */
package ixdatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFFreeformShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiToPowerPointTest {

	/**
	 * Each test gets a fresh directory, which matters because TemporaryFolder.newFile fails if
	 * deck.pptx already exists, so export can run only once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A bare JSON fragment without braces, spliced into every text object so font name and size
	 * are always present.
	 */
	static final String FONT = "\"fontName\": \"Arial\", \"fontSize\": 10";

	/**
	 * The text argument is a raw JSON object; null omits the key entirely so the exporter's
	 * missing-text default is exercised.
	 */
	static String figure(String bounds, String fill, String text) {
		return "{\"bounds\": " + bounds + ", \"fillColor\": \"" + fill + "\", \"borderColor\": \"#000000\"" + (text == null ? "" : ", \"text\": " + text) + "}";
	}

	/**
	 * The title argument is a raw fragment that carries its own trailing comma, or an empty string
	 * to leave the key out; the fixed 400 x 200 bounds are what scale() divides by.
	 */
	static String diagram(String title, String figures, String connections) {
		return "{" + title + "\"bounds\": {\"x\": 0, \"y\": 0, \"width\": 400, \"height\": 200}, \"figures\": [" + figures + "], \"connections\": [" + connections + "]}";
	}

	/** Exports the model and reopens the deck; the caller closes it. */
	XMLSlideShow export(String model) throws Exception {
		File out = folder.newFile("deck.pptx");
		ArchiToPowerPoint.exportDeck(model, out.getPath());
		return new XMLSlideShow(new FileInputStream(out));
	}

	/**
	 * Assumes the deck has at least one slide and that the diagram is always appended last.
	 */
	static XSLFSlide diagramSlide(XMLSlideShow ppt) {
		List<XSLFSlide> slides = ppt.getSlides();
		return slides.get(slides.size() - 1);
	}

	static <T extends XSLFShape> List<T> shapes(XSLFSlide slide, Class<T> type) {
		// Compares exact classes rather than using instanceof, so text boxes, which subclass
		// XSLFAutoShape in POI, stay out of an auto-shape list.
		return slide.getShapes().stream().filter(shape -> shape.getClass() == type).map(type::cast).collect(Collectors.toList());
	}

	static List<XSLFAutoShape> figures(XSLFSlide slide) {
		List<XSLFAutoShape> ret = shapes(slide, XSLFAutoShape.class);
		// The title placeholder is also an XSLFAutoShape; removing it leaves only the figures, in
		// slide order.
		ret.remove(slide.getPlaceholder(0));
		return ret;
	}

	static Rectangle2D contentArea(XMLSlideShow ppt) {
		// Placeholder 1 is the layout's body area, where the exporter places the diagram, so its
		// anchor is the origin and extent expected for every scaled coordinate.
		return ppt.getSlideMasters().get(0).getLayout(SlideLayout.TITLE_AND_CONTENT).getPlaceholder(1).getAnchor();
	}

	/** How the 400 x 200 diagram of {@link #diagram} is scaled into the content area. */
	static double scale(Rectangle2D area) {
		// For example, a 648 x 360 area gives min(1.62, 1.8) = 1.62, so the diagram keeps its
		// aspect ratio and fits the width.
		return Math.min(area.getWidth() / 400, area.getHeight() / 200);
	}

	/** The freeform's path as segment types, each followed by its end point, rounded. */
	static List<Object> segments(XSLFFreeformShape shape) {
		List<Object> ret = new ArrayList<>();
		// currentSegment can fill up to three points, so the buffer needs six slots; only the
		// first pair is kept, which is the end point for move and line segments.
		double[] c = new double[6];
		for (PathIterator it = shape.getPath().getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			ret.add(type);
			// SEG_CLOSE carries no coordinates, so only its type is recorded.
			if (type != PathIterator.SEG_CLOSE) {
				ret.add(c[0]);
				ret.add(c[1]);
			}
		}
		return round(ret);
	}

	static List<Object> round(List<Object> values) {
		List<Object> ret = new ArrayList<>();
		for (Object v : values) {
			// Segment types are Integers and pass through unchanged; doubles are rounded, so
			// 12.345 becomes 1234.5, then 1235, then 12.35.
			ret.add(v instanceof Double ? Math.round((Double) v * 100) / 100.0 : v);
		}
		return ret;
	}

	@Test
	public void exportDeckDrawsTheDiagramScaledIntoTheContentArea() throws Exception {
		// The two spans should become two paragraphs, with the escaped entity in the first shown
		// as "<actor>".
		String text = "{" + FONT + ", \"fontStyle\": \"Bold Italic\", \"spans\": [{\"data\": \"&lt;actor&gt;\"}, {\"data\": \"Customer\"}]}";
		// The span's x marks where the label is centred; the line width of 3 is checked unscaled
		// below.
		String connection = "{\"points\": [{\"x\": 100, \"y\": 40}, {\"x\": 300, \"y\": 40}], \"endingArrow\": false, \"lineColor\": \"#ff0000\", \"lineWidth\": 3,"
				+ " \"text\": {" + FONT + ", \"fontStyle\": \"bold\", \"spans\": [{\"x\": 200, \"y\": 30, \"data\": \"serves\"}]}}";
		String model = diagram("\"title\": \"Orders\", ",
				figure("{\"x\": 0, \"y\": 20, \"width\": 100, \"height\": 50}", "#ffffb5", text) + ", "
						+ figure("{\"x\": 300, \"y\": 20, \"width\": 100, \"height\": 50}", "#b5ffff", null),
				connection);
		try (XMLSlideShow ppt = export(model)) {
			Rectangle2D area = contentArea(ppt);
			double scale = scale(area);
			XSLFSlide slide = diagramSlide(ppt);
			assertEquals("Orders", slide.getPlaceholder(0).getText());

			List<XSLFAutoShape> rects = figures(slide);
			assertEquals(2, rects.size());
			XSLFAutoShape actor = rects.get(0);
			assertEquals(ShapeType.RECT, actor.getShapeType());
			assertEquals(new Color(0xffffb5), actor.getFillColor());
			assertEquals(new Color(0xb5ffff), rects.get(1).getFillColor());
			Rectangle2D at = actor.getAnchor();
			assertEquals(area.getX(), at.getX(), 0.01);
			// Only diagram coordinates are scaled; the area's origin is added unscaled.
			assertEquals(area.getY() + 20 * scale, at.getY(), 0.01);
			assertEquals(100 * scale, at.getWidth(), 0.01);
			assertEquals(area.getX() + 300 * scale, rects.get(1).getAnchor().getX(), 0.01);
			List<XSLFTextParagraph> lines = actor.getTextParagraphs();
			assertEquals(2, lines.size());
			assertEquals("<actor>", lines.get(0).getText());
			assertEquals("Customer", lines.get(1).getText());
			XSLFTextRun run = lines.get(1).getTextRuns().get(0);
			assertTrue(run.isBold() && run.isItalic());
			assertEquals("Arial", run.getFontFamily());
			// Font size is multiplied by the same scale as the geometry.
			assertEquals(10 * scale, run.getFontSize(), 0.01);

			XSLFFreeformShape line = shapes(slide, XSLFFreeformShape.class).get(0);
			assertEquals(new Color(0xff0000), line.getLineColor());
			assertEquals(3, line.getLineWidth(), 0.01);
			XSLFTextBox label = shapes(slide, XSLFTextBox.class).get(0);
			assertEquals("serves", label.getText().trim());
			Rectangle2D labelAt = label.getAnchor();
			assertEquals(area.getX() + 200 * scale, labelAt.getCenterX(), 0.01);
			// The label's text is compared trimmed and its run is read from the second paragraph,
			// because a leading paragraph precedes the span's.
			assertTrue(label.getTextParagraphs().get(1).getTextRuns().get(0).isBold());
		}
	}

	@Test
	public void alignmentsMapToParagraphAndShapeAlignments() throws Exception {
		// Row i pairs a horizontal with a vertical value and matches index i of each expected
		// array below.
		String[][] cases = {{"left", "top"}, {"middle", "middle"}, {"right", "bottom"}};
		StringBuilder models = new StringBuilder();
		for (String[] c : cases) {
			// All three figures share the same bounds; the assertions rely on figures keeping
			// their JSON order on the slide.
			models.append(models.length() == 0 ? "" : ", ").append(figure("{\"x\": 0, \"y\": 0, \"width\": 50, \"height\": 50}", "#ffffff",
					"{" + FONT + ", \"fontStyle\": \"\", \"horizontalTextAlignment\": \"" + c[0] + "\", \"verticalTextAlignment\": \"" + c[1] + "\", \"spans\": [{\"data\": \"x\"}]}"));
		}
		try (XMLSlideShow ppt = export(diagram("", models.toString(), ""))) {
			List<XSLFAutoShape> rects = figures(diagramSlide(ppt));
			TextParagraph.TextAlign[] textAligns = {TextParagraph.TextAlign.LEFT, TextParagraph.TextAlign.CENTER, TextParagraph.TextAlign.RIGHT};
			TextParagraph.FontAlign[] fontAligns = {TextParagraph.FontAlign.TOP, TextParagraph.FontAlign.CENTER, TextParagraph.FontAlign.BOTTOM};
			VerticalAlignment[] verticals = {VerticalAlignment.TOP, VerticalAlignment.MIDDLE, VerticalAlignment.BOTTOM};
			for (int i = 0; i < cases.length; i++) {
				XSLFTextParagraph paragraph = rects.get(i).getTextParagraphs().get(0);
				assertEquals(cases[i][0], textAligns[i], paragraph.getTextAlign());
				assertEquals(cases[i][1], fontAligns[i], paragraph.getFontAlign());
				// The vertical value must drive both the paragraph's font alignment and the
				// shape's vertical anchor.
				assertEquals(cases[i][1], verticals[i], rects.get(i).getVerticalAlignment());
			}
		}
	}

	@Test
	public void missingOptionalFieldsFallBackToDefaults() throws Exception {
		String model = diagram("", figure("{\"x\": 0, \"y\": 0, \"width\": 50, \"height\": 50}", "#ffffff", null),
				"{\"points\": [{\"x\": 0, \"y\": 0}, {\"x\": 100, \"y\": 100}], \"endingArrow\": false}");
		try (XMLSlideShow ppt = export(model)) {
			XSLFSlide slide = diagramSlide(ppt);
			// With no title key, the exporter falls back to this default title.
			assertEquals("Archimate diagram", slide.getPlaceholder(0).getText());
			assertEquals("", figures(slide).get(0).getText());
			XSLFFreeformShape line = shapes(slide, XSLFFreeformShape.class).get(0);
			// Without lineColor or lineWidth, the line is black and 1pt wide, and no label box is
			// created when text is missing.
			assertEquals(Color.BLACK, line.getLineColor());
			assertEquals(1, line.getLineWidth(), 0.01);
			assertTrue(shapes(slide, XSLFTextBox.class).isEmpty());
		}
	}

	@Test
	public void connectionsAreOpenLinesWithAnArrowHeadOnlyWhenAsked() throws Exception {
		String connections = "{\"points\": [{\"x\": 0, \"y\": 0}, {\"x\": 0, \"y\": 100}, {\"x\": 200, \"y\": 100}], \"endingArrow\": false}, "
				+ "{\"points\": [{\"x\": 0, \"y\": 0}, {\"x\": 200, \"y\": 0}], \"endingArrow\": true}";
		try (XMLSlideShow ppt = export(diagram("", "", connections))) {
			Rectangle2D area = contentArea(ppt);
			double scale = scale(area);
			double x0 = area.getX(), y0 = area.getY();
			List<XSLFFreeformShape> lines = shapes(diagramSlide(ppt), XSLFFreeformShape.class);

			List<Object> bent = segments(lines.get(0));
			// Connections must stay open paths, even when they bend.
			assertFalse(bent.contains(PathIterator.SEG_CLOSE));
			assertEquals(round(List.of(PathIterator.SEG_MOVETO, x0, y0, PathIterator.SEG_LINETO, x0, y0 + 100 * scale,
					PathIterator.SEG_LINETO, x0 + 200 * scale, y0 + 100 * scale)), bent);

			// the last segment again, then two 6pt strokes back from its end at +/- 30 degrees
			double endX = x0 + 200 * scale, headX = endX - 6 * Math.cos(Math.PI / 6), headY = 6 * Math.sin(Math.PI / 6);
			// The arrow head is 6pt and not scaled: cos 30 degrees times 6 is about 5.196 back
			// along x and sin 30 degrees times 6 is 3 either side in y.
			List<Object> arrow = segments(lines.get(1));
			assertEquals(round(List.of(PathIterator.SEG_MOVETO, x0, y0, PathIterator.SEG_LINETO, endX, y0,
					PathIterator.SEG_MOVETO, x0, y0, PathIterator.SEG_LINETO, endX, y0, PathIterator.SEG_LINETO, headX, y0 + headY,
					PathIterator.SEG_MOVETO, endX, y0, PathIterator.SEG_LINETO, headX, y0 - headY)), arrow);
		}
	}
}
