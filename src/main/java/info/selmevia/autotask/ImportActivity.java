/*
 * Runs a data import from the "uri" extra of the launching intent and reports the outcome in a
 * dialog. onCreate hands the URI to DataImporter along with two callbacks: one for success and one
 * for when no export file is found. Pressing OK in either dialog finishes the activity. After a
 * successful import, pressing OK also shows a loading toast and restarts BGService first.
 */
package info.selmevia.autotask;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class ImportActivity extends AppCompatActivity {

    private void handleImportIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The same "uri" extra is read again in showNoExportFileDialog. It is passed on
            // without a null check.
            Uri uri = intent.getParcelableExtra("uri");
            DataImporter.importData(this, uri,
                    new Runnable() {
                        @Override
                        public void run() {
                            showImportSuccessDialog();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            showNoExportFileDialog();
                        }
                    }
            );
        }
    }

    private void showNoExportFileDialog() {
        Util.showOkDialog(this,
                getString(R.string.import_data),
                getString(R.string.no_export_file_found, DataImporter.getFolderPath(getIntent().getParcelableExtra("uri"))),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
    }

    private void showImportSuccessDialog() {
        Util.showOkDialog(this,
                getString(R.string.import_data),
                getString(R.string.import_data_success),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(ImportActivity.this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
                        BGService.restartService(ImportActivity.this, false);
                        finish();
                    }
                });

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The import runs on every onCreate, even when savedInstanceState is not null.
        handleImportIntent();
    }
}
