package cz.dorvezo.cloudsoftphone.content;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Utility class for processing app-url commands
 */
public abstract class AndroidUrlCommandProcessor
{
	/**
	 * Checks scheme, decodes from URL format and strips // prefix
	 * @return Returns the processed // stripped, decoded command, or null in case of invalid scheme
	 */
	private String processUri(Uri data)
	{
		// A URI without a scheme is not treated as a command, so null is returned.
		if (data.getScheme() == null)
			return null;

		String command = data.getEncodedSchemeSpecificPart();

		// remove leading "//" (not question mark, since the schema is not special, we considered the leading double slash as meaningless (only for hierarchical URIs)
		if (command.startsWith("//"))
			command = command.replaceFirst("//", "");

		// handle also the case when actual command is hidden behind the question mark
		if (command.startsWith("?"))
			command = command.substring(1);

		// Nothing left after stripping counts as an invalid command.
		if (TextUtils.isEmpty(command))
			return null;

		command = Uri.decode(command);
        return command;
    }

	public boolean processCommandUrl(String commandUrl)
	{
		if (TextUtils.isEmpty(commandUrl))
			return false;

		return processCommandUri(Uri.parse(commandUrl));
	}

	public boolean processCommandUri(Uri commandUri)
	{
		String command = processUri(commandUri);

		if (TextUtils.isEmpty(command))
			return false;

		return processCommand(command);
	}

	/**
	 * Process the command itself. If command is a recursive command, recursive processing is performed.
	 */
	private boolean processCommand(String command)
	{
		if (command.startsWith("_cmd="))
			return processCommand(command.replaceFirst("_cmd=", ""));

		if (command.startsWith("app://"))
			return processCommand(command.replaceFirst("app://", ""));

		if (isValidTabTag(command))
			return showTabWithId(command);

		return handleUrlCommand(command);
	}

	protected abstract boolean handleUrlCommand(@NonNull String command);
	protected abstract boolean isValidTabTag(@NonNull String command);
	protected abstract boolean showTabWithId(String command);


}
