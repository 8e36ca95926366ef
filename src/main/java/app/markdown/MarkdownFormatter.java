package app.markdown;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownFormatter
{
	/**
	 * Works on a new builder built from the input. Unclosed markers stay as literal text, and
	 * empty input gives an empty builder.
	 */
	public static SpannableStringBuilder formatMarkdown(CharSequence text) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);

		// matches anything contained within two asterisks
		Pattern markBold = Pattern.compile("\\*\\*(.*?)\\*\\*", Pattern.DOTALL);
		// matches any string wrapped in square brackets followed by a hex color wrapped in parentheses
		Pattern markColorTxt = Pattern.compile("\\[([^\\]]*?)\\]\\((#[0-9a-fA-F]{6}|#[0-9a-fA-F]{8}){1}\\)", Pattern.DOTALL);
		// matches any string wrapped in curly brackets followed by a hex color wrapped in parentheses
		Pattern markColorBg = Pattern.compile("\\{(.*?)\\}\\((#[0-9a-fA-F]{6}|#[0-9a-fA-F]{8}){1}\\)", Pattern.DOTALL);
		// matches anything surrounded by single backtick marks
		Pattern markCode = Pattern.compile("`(.*?)`", Pattern.DOTALL);
		// matches anything surrounded by two tildes
		Pattern markStrike = Pattern.compile("~~(.*?)~~", Pattern.DOTALL);
		// matches any string wrapped in square brackets followed by a URL wrapped in parentheses
		Pattern markAnchors = Pattern.compile("\\[(.*?)\\]\\((\\w+://.*?)\\)", Pattern.DOTALL);
		// matches anything contained within two underscores
		Pattern markUnderline = Pattern.compile("__(.*?)__", Pattern.DOTALL);
		// matches a line starting with a '-' followed by a space
		Pattern markBulletList = Pattern.compile("^- (.*?)$", Pattern.MULTILINE | Pattern.DOTALL);
		// matches anything surrounded by two percent characters
		Pattern markItalic = Pattern.compile("%%(.*?)%%", Pattern.DOTALL);
		
		// each pass handles at most one occurrence of every tag; keep looping while any
		// matcher still finds another tag
		boolean keepChecking;
		// Color tags are replaced before anchors within each pass. An anchor match starting at an
		// earlier '[' could otherwise stretch across a color tag, since .*? with DOTALL may cross
		// ']' and newlines.
		do
		{
			// handle the various tags; each matcher is created after the previous replacement
			Matcher txtMatch = markColorTxt.matcher(spannable);
			// Color.parseColor accepts the #RRGGBB and #AARRGGBB forms that the pattern allows.
			if(txtMatch.find())
			{
				SpannableString change = new SpannableString(spannable.subSequence(txtMatch.start(1), txtMatch.end(1)));
				int color = Color.parseColor(txtMatch.group(2));
				change.setSpan(new ForegroundColorSpan(color), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(txtMatch.start(), txtMatch.end(), change);
			}
			
			Matcher bgMatch = markColorBg.matcher(spannable);
			if(bgMatch.find())
			{
				SpannableString change = new SpannableString(bgMatch.group(1));
				int color = Color.parseColor(bgMatch.group(2));

				change.setSpan(new BackgroundColorSpan(color), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(bgMatch.start(), bgMatch.end(), change);
			}
			
			Matcher boldMatch = markBold.matcher(spannable);
			if(boldMatch.find())
			{
				SpannableString change;
				String temp = boldMatch.group(1);

				// bold text that is also wrapped in %% becomes bold italic
				if(temp.startsWith("%%") && temp.endsWith("%%") && temp.indexOf("%%", 2) == temp.length() - 2)
				{
					// Offsets of 4 strip both "**" and "%%" on each side, so "**%%hi%%**" (10
					// chars) keeps "hi". subSequence keeps spans already set inside the tag, so
					// nested tags combine.
					change = new SpannableString(spannable.subSequence(boldMatch.start()+4, boldMatch.end()-4));
					change.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					change = new SpannableString(spannable.subSequence(boldMatch.start()+2, boldMatch.end()-2));
					change.setSpan(new StyleSpan(Typeface.BOLD), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				spannable.replace(boldMatch.start(), boldMatch.end(), change);
			}

			Matcher bulletMatch = markBulletList.matcher(spannable);
			if(bulletMatch.find())
			{
				// Offset 2 drops the "- " prefix. MULTILINE makes ^ and $ match at every line, so
				// only the first list line changes per pass.
				SpannableString change = new SpannableString(spannable.subSequence(bulletMatch.start()+2, bulletMatch.end()));
				// 10 is the gap in pixels between the bullet and the text.
				change.setSpan(new BulletSpan(10), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(bulletMatch.start(), bulletMatch.end(), change);
			}

			Matcher italicMatch = markItalic.matcher(spannable);
			if(italicMatch.find())
			{
				SpannableString change = new SpannableString(spannable.subSequence(italicMatch.start()+2, italicMatch.end()-2));
				change.setSpan(new StyleSpan(Typeface.ITALIC), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(italicMatch.start(), italicMatch.end(), change);
			}
			
			Matcher codeMatch = markCode.matcher(spannable);
			if(codeMatch.find())
			{
				// Offset 1 strips one backtick on each side. "``" matches too and leaves an empty
				// span.
				SpannableString change = new SpannableString(spannable.subSequence(codeMatch.start()+1, codeMatch.end()-1));
				change.setSpan(new TypefaceSpan("monospace"), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(codeMatch.start(), codeMatch.end(), change);
			}
			
			Matcher strikeMatch = markStrike.matcher(spannable);
			if(strikeMatch.find())
			{
				SpannableString change = new SpannableString(spannable.subSequence(strikeMatch.start()+2, strikeMatch.end()-2));
				change.setSpan(new StrikethroughSpan(), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(strikeMatch.start(), strikeMatch.end(), change);
			}
			
			Matcher anchorMatch = markAnchors.matcher(spannable);
			if(anchorMatch.find())
			{
				SpannableString change = new SpannableString(spannable.subSequence(anchorMatch.start(1), anchorMatch.end(1)));
				String protocol = anchorMatch.group(2);
				change.setSpan(new URLSpan(protocol), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(anchorMatch.start(), anchorMatch.end(), change);
			}
			
			Matcher underlineMatch = markUnderline.matcher(spannable);
			if(underlineMatch.find())
			{
				SpannableString change = new SpannableString(spannable.subSequence(underlineMatch.start()+2, underlineMatch.end()-2));
				change.setSpan(new UnderlineSpan(), 0, change.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.replace(underlineMatch.start(), underlineMatch.end(), change);
			}
		
			// Any further match of any tag type, searched again from the start of the changed text,
			// forces another full pass over all types.
			keepChecking = txtMatch.reset().find() || bgMatch.reset().find() || boldMatch.reset().find() || bulletMatch.reset().find() || italicMatch.reset().find() || codeMatch.reset().find() || strikeMatch.reset().find() || anchorMatch.reset().find() || underlineMatch.reset().find();
		}
		while(keepChecking);
		
		return spannable;
	}
}
