/*
 * Runs one of several deferred UI and platform actions chosen by kind, casting target and payload
 * to the types that case expects. Cases forward chooser results and errors, read and deliver a
 * picked image, launch the document picker, rerun a selection recalculation while coalescing
 * queued changes, delete and import scenarios, prompt for a country name, rename a save, finish a
 * scheduled job, end a fragment view transition, and by default schedule a delayed context task.
 * Some cases post new tasks, so one request can span several runs: case 4 reads an image and posts
 * case 3 to deliver it. A mismatched kind and target fails with ClassCastException.
 */
package app.war;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.HashSet;
import java.util.Random;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

import app.core.ScenarioHost;
import app.ui.SaveRenameCallback;
import game.country.GovernmentForm;
import game.country.LanguageManager;
import game.country.SaveState;
import startup.ContextTask;

public final class UiCallbackTask implements Runnable {
	/**
	 * kind selects the switch case; target and payload are untyped and cast inside each case.
	 */
	public final int kind;
    public final Object target, payload;
    public UiCallbackTask(Object target, int kind, Object payload) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override
    public void run() {
        switch (kind) {
            // Kinds 0 to 2 pass a result or error straight to a chooser callback.
            case 0: ((PlatformFileChooser.ImportCallback) target).onFileImported((FileHandle) payload); break;
            case 1: ((PlatformFileChooser.ImportCallback) target).onError((Throwable) payload); break;
            case 2: ((PlatformFileChooser.ExportCallback) target).onError((Throwable) payload); break;
            case 3: {
                // Передаём выбранное изображение в callback
                AndroidFileChooser afc = (AndroidFileChooser) target;
                // dialogC is cleared after delivery so a picked image reaches the dialog at most
                // once; with no dialog the bytes are dropped.
                if (afc.dialogC != null) {
                    afc.dialogC.onImagePicked((byte[]) payload);
                    afc.dialogC = null;
                }
                break;
            }
            case 4: {
                // Чтение изображения, результат передаётся через postRunnable
                AndroidFileChooser afc = (AndroidFileChooser) target;
                android.net.Uri uri = (android.net.Uri) payload;
                try {
                    byte[] pngData = afc.loadScaledPng(uri);
                    // Null or empty bytes post FileChooserTask kind 1 and a thrown error posts
                    // kind 2; only real data moves on as kind 3.
                    if (pngData != null && pngData.length > 0) {
                        ScenarioHost.log.postRunnable(new UiCallbackTask(afc, 3, pngData));
                    } else {
                        ScenarioHost.log.postRunnable(new FileChooserTask(afc, 1));
                    }
                } catch (Throwable e) {
                    ScenarioHost.log.error("AndroidFileChooser", "Failed to read image", e);
                    ScenarioHost.log.postRunnable(new FileChooserTask(afc, 2));
                }
                break;
            }
            case 5: {
                // Запуск OPEN_DOCUMENT
                AndroidFileChooser afc = (AndroidFileChooser) target;
                String mimeType = (String) payload;
                try {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                    intent.setType(mimeType);
                    // A MIME type containing zip widens the filter to the common zip types plus
                    // octet-stream, so archives reported under any of them can be picked.
                    if (mimeType.contains("zip")) {
                        intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip",
                            "application/x-zip-compressed",
                            "application/octet-stream"
                        });
                    }
                    // Request code 9003 identifies this pick when the activity result comes back.
                    afc.activity.startActivityForResult(intent, 9003);
                } catch (Exception e) {
                    ScenarioHost.log.error("AndroidFileChooser", "Failed to launch document opener", e);
                    if (afc.importCallback != null) {
                        ScenarioHost.log.postRunnable(new ErrorCallbackTask(afc, e, 0));
                        afc.importCallback = null;
                    }
                }
                break;
            }
            case 6: {
                // Пересчёт; при накопившихся изменениях планируется повторный запуск
                SelectionHandler handler = (SelectionHandler) target;
                HashSet entries = (HashSet) payload;
                boolean retrigger = false;
                try {
                    // Recalculation is skipped once the handler is disposed, yet the finally block
                    // still resets its state.
                    if (!handler.disposed) {
                        handler.recalculate(entries);
                    }
                } catch (Exception e) {
                    ScenarioHost.log.error("CountryNameRenderer", "Recalculation failed: " + e.getMessage());
                } finally {
                    // Under the pendingIds lock, any full or id-specific request queued during the
                    // recalculation is consumed: the flag and set are cleared and one rerun is
                    // scheduled, however many changes piled up.
                    synchronized (handler.pendingIds) {
                        handler.recalculating = false;
                        handler.lastRecalcTime = System.currentTimeMillis();
                        if (handler.fullRecalcPending || !handler.pendingIds.isEmpty()) {
                            if (!handler.fullRecalcPending) {
                                new HashSet<>(handler.pendingIds);
                            }
                            handler.fullRecalcPending = false;
                            handler.pendingIds.clear();
                            retrigger = true;
                        }
                    }
                    // The rerun is scheduled 3000 ms later, outside the lock, and not at all after
                    // disposal.
                    if (retrigger && !handler.disposed) {
                        handler.scheduleRecalculation(3000);
                    }
                }
                break;
            }
            case 7: {
                // Удаление файла и обновление списка
                MenuOpenCallback cb = (MenuOpenCallback) target;
                FileHandle scenarioFile = (FileHandle) payload;
                // The whole scenario directory is removed without an existence check before the
                // owner's list is reloaded.
                scenarioFile.deleteDirectory();
                cb.owner.reloadEntries();
                break;
            }
            case 8: {
                // Удаление файла, если он существует, и обновление списка
                MenuCloseCallback cb = (MenuCloseCallback) target;
                FileHandle scenarioFileClose = (FileHandle) payload;
                // Unlike case 7, deletion happens only if the directory exists; the list is
                // reloaded either way.
                if (scenarioFileClose.exists()) scenarioFileClose.deleteDirectory();
                cb.owner.reloadEntries();
                break;
            }
            case 9: {
                // Импорт сценария из архива
                FileHandle zipFile = (FileHandle) payload;
                FileImportCallback cb = (FileImportCallback) target;
                try {
                    // A name of custom_ plus the current millisecond time gives each import its
                    // own folder.
                    String folderName = "custom_" + System.currentTimeMillis();
                    FileHandle scenFolder = ScenarioHost.resolveScenario("scenarios/" + folderName + "/");
    
                    // Распаковываем ZIP в папку сценария
                    ScenarioHost.extractZip(zipFile, scenFolder);
    
                    // Проверяем: может внутри один подкаталог (архивирование папки целиком)
                    // Если в сценарий-папке только одна папка, а в ней есть сценарий —
                    // перемещаем всё содержимое подкаталога на уровень выше
                    FileHandle[] items = scenFolder.list();
                    // An archive that wraps everything in one top folder is flattened, but only if
                    // that folder holds one of the three scenario text files; otherwise the layout
                    // is kept.
                    if (items != null && items.length == 1 && items[0].isDirectory()) {
                        FileHandle subFolder = items[0];
                        // Проверяем: в подкаталоге есть файлы сценария?
                        if (subFolder.child("scenario.txt").exists()
                            || subFolder.child("scenario_Rus.txt").exists()
                            || subFolder.child("scenario_Eng.txt").exists()) {
                            // Перемещаем все файлы из подкаталога наверх
                            FileHandle[] subItems = subFolder.list();
                            for (FileHandle item : subItems) {
                                // Each entry keeps its own name when moved up, and the emptied
                                // subfolder is deleted afterwards.
                                item.moveTo(scenFolder.child(item.file().getName()));
                            }
                            subFolder.deleteDirectory();
                        }
                    }
    
                    // Переименовываем файлы с исходным префиксом под folderName
                    FileHandle[] rootItems = scenFolder.list();
                    String originalPrefix = null;
                    for (FileHandle item : rootItems) {
                        String name = item.file().getName();
                        if (name.endsWith("_political.png")) {
                            // The prefix is the name minus the 14-character _political.png suffix:
                            // my_map_political.png gives my_map. The first match in list order
                            // decides it.
                            originalPrefix = name.substring(0, name.length() - 14);
                            break;
                        }
                    }
                    // Every file starting with the old prefix and an underscore is renamed onto
                    // the folder name, so my_map_political.png becomes the folder name followed by
                    // _political.png.
                    if (originalPrefix != null && !originalPrefix.equals(folderName)) {
                        for (FileHandle item : scenFolder.list()) {
                            String name = item.file().getName();
                            if (name.startsWith(originalPrefix + "_")) {
                                String newName = folderName + "_" + name.substring(originalPrefix.length() + 1);
                                item.moveTo(scenFolder.child(newName));
                            }
                        }
                    }
    
                    // The selection is cleared and the list reloaded only on success; failures are
                    // only logged, and whatever was already extracted stays in place.
                    cb.screen.selectedEntry = null;
                    cb.screen.reloadEntries();
                } catch (Exception e) {
                    ScenarioHost.log.error("EditorSelectScreen", "Import failed", e);
                }
                break;
            }
            case 10: {
                // Диалог ввода имени новой страны
                CountryCreateCallback cb = (CountryCreateCallback) target;
                // The name dialog opens with an empty default, and CountryNameInput receives the
                // callback and the payload string.
                cb.handler.screen.textInput.show(LanguageManager.getString("editor_map_add_country_title"), "", LanguageManager.getString("editor_map_add_country_hint"), new CountryNameInput(cb, (String) payload));
                break;
            }
            case 11: {
                // Переименование сохранения
                SaveRenameCallback cb = (SaveRenameCallback) target;
                String saveName = cb.screen.selectedSave.saveName;
                FileHandle saveDir = ScenarioHost.files.local("saves/" + saveName);
                // data.json is rewritten only when the save directory and file exist and the state
                // loads as non-null.
                if (saveDir.exists() && saveDir.isDirectory()) {
                    FileHandle dataFile = saveDir.child("data.json");
                    if (dataFile.exists()) {
                        Json jJson = new Json();
                        // The government form serializer is registered and unknown fields are
                        // ignored before reading; output is switched to strict JSON before writing
                        // back.
                        GovernmentForm.registerSerializer(jJson);
                        jJson.setIgnoreUnknownFields(true);
                        try {
                            SaveState state = jJson.fromJson(SaveState.class, dataFile);
                            if (state != null) {
                                state.displayName = (String) payload;
                                jJson.setOutputType(JsonWriter.OutputType.json);
                                jJson.toJson(state, dataFile);
                            }
                        } catch (Exception e) {
                            ScenarioHost.log.error("SaveManager", "Failed to rename save: " + saveName, e);
                        }
                    }
                }
                // The in-memory entry takes the new name in every case, even when the file was
                // missing or reading or writing failed.
                cb.screen.selectedSave.displayName = (String) payload;
                break;
            }
            case 12: {
                // Завершение задания JobScheduler
                // (A read of JobInfoSchedulerService.a stood here: R8's class-initialisation barrier on a
                // synthetic static field the real class lacks; the real class has no static initialiser.)
                JobInfoSchedulerService serv = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) payload;
                // false tells the scheduler not to reschedule the job; return here acts like
                // break, as nothing follows the switch.
                serv.jobFinished(params, false);
                return;
            }
            case 13: {
                // Завершение перехода view и уведомление операции
                androidx.fragment.app.SpecialEffectsController fm2 = (androidx.fragment.app.DefaultSpecialEffectsController) target;
                standin.fragment.SpecialEffectsInfo op2 = (standin.fragment.AnimationInfo) payload;
                // The fragment's view transition on the container is ended before the effect is
                // marked complete.
                fm2.getContainer().endViewTransition(op2.getOperation().getFragment().getView());
                op2.completeSpecialEffect();
                break;
            }
            default: {
                // Отложенный запуск задачи с контекстом
                Context context = (Context) payload;
                Handler h;
                // From API 28 an async main-looper Handler is used, whose messages are not held
                // back by sync barriers; older versions get a plain one.
                if (Build.VERSION.SDK_INT >= 28) {
                    h = Handler.createAsync(Looper.getMainLooper());
                } else {
                    h = new Handler(Looper.getMainLooper());
                }
                // Math.max(1000, 1) is 1000, so the delay is 5000 plus 0 to 999 ms, between 5.0
                // and just under 6.0 seconds.
                int delay = 5000 + new Random().nextInt(Math.max(1000, 1));
                h.postDelayed(new ContextTask(context, 0), delay);
            }
        }
    }
}
