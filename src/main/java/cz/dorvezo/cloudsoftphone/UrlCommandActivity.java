/*
 * Handles an intent that arrived through one of two activity aliases and then finishes at once,
 * showing nothing. For the provisioning alias it compares the URL body with the stored
 * provisioning code and then with a credentials string built from the default account, and may
 * start a reset-and-reprovision. For the URL-command alias it starts the application if needed and
 * hands the URI to the command processor.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.AndroidUrlCommandProcessor;
import cz.dorvezo.cloudsoftphone.content.ContextInterface;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

public class UrlCommandActivity extends Activity
{
    public ContextInterface mContextInterface;
    public AndroidUrlCommandProcessor mAndroidUrlCommandProcessor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());

        // finish() runs straight after handling, so the activity never stays on screen, and an
        // intent that does not qualify is dropped.
        finish();
    }

    protected void handleIntent(@NonNull Intent intent)
    {
        // The class name is the alias name when the intent came through an alias. Any other name
        // leads to nothing.
        String className = intent.getComponent().getClassName();

        if("cz.dorvezo.cloudsoftphone.UrlCommandAlias".equals(className) ||
                "cz.dorvezo.cloudsoftphone.ProvisioningAlias".equals(className))
        {
            Uri data = intent.getData();
            if(data == null)
                return;

            String scheme = data.getScheme();
            if(scheme == null)
                return;

            String substring = data.toString().substring(scheme.length());
            // remove the initial colon
            substring = substring.substring(1);
            // remove the first slashes
            if(substring.startsWith("//"))
                substring = substring.replaceFirst("//", "");

            if(TextUtils.isEmpty(substring))
                return;

            if("cz.dorvezo.cloudsoftphone.ProvisioningAlias".equals(className))
            {
                String provCodeReceived = mContextInterface.getProvisioningCode();
                AccountXml account = Instance.Registration.getDefaultAccount();

                // A different, non-empty stored code means another provisioning is asked for, so
                // the app resets with the new URI. With an empty stored code, or a body equal to
                // it, the check moves to the credentials string, and with no default account
                // nothing happens.
                if (!TextUtils.isEmpty(provCodeReceived) && !substring.equals(provCodeReceived))
                {
                    resetAndReprovisionApp(data);
                }
                else if (account != null)
                {
                    Xml xml = account.getXml();
                    // Fills the placeholder resource with the account's cloud_username, its
                    // cloud_password and the stored code. Any body different from the result
                    // triggers a reset.
                    String generatedCredentialsUrl = getString(cz.dorvezo.cloudsoftphone.common.R.string.cloud_cred_placeholder,
                            xml.getChildValue("cloud_username"), xml.getChildValue("cloud_password"),
                            provCodeReceived);

                    if (!substring.equals(generatedCredentialsUrl))
                    {
                        resetAndReprovisionApp(data);
                    }
                }
            }
            else
            {
                // make sure Application.start() is called
                if (!Application.isRunning())
                    Application.start();
                // Runs after the start check so the processor works with a started application.
                mAndroidUrlCommandProcessor.processCommandUri(data);
            }
        }
    }

    public void resetAndReprovisionApp(@NonNull Uri data)
    {
        Intent resetIntent = new Intent(this, ResetActivity.class);
        // The whole URI goes to the reset screen as text under the reset-and-reprovision extra.
        resetIntent.putExtra("extra_reset_and_reprovision", data.toString());
        startActivity(resetIntent);
    }
}
