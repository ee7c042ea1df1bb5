package nl.telsarex.musictop100hits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, with the stand-in server answering from the sample catalogue:
 * prints the texts of the home screen and saves its picture as target/home.png.
 * Run it with: mvn test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start extends AppTestBase {

	@Override
	protected Path catalogue() {
		return Paths.get("stubs/catalogue.txt");
	}

	@Test
	public void start() throws Exception {
		CountrySelect home = home();
		View screen = home.getWindow().getDecorView();
		print(screen);
		// The bitmap takes the size of the decor view, set by the w411dp-h891dp qualifiers. NATIVE
		// graphics mode lets draw put real pixels in it.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream does not create folders, so target/ must exist under the working
		// directory.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the home screen: target/home.png");
	}

	/**
	 * Prints visible texts depth first. A TextView is not a ViewGroup, so only groups are
	 * descended into.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
