/*
 * Stand-in for the platform's plugin of its metadata compare page bos_devp_metadatadiff: shows the lines that differ
 * from lastDym (the version oldCommitId) to baseDym (the version newCommitId) as a unified diff in its code editor, the
 * models' XML held as text in the deploy XML unescaped so that it reads as XML.
 */
package kd.bos.devportal.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MetadataDiffPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        List<String> last = lines(parameter.getCustomParam("lastDym"));
        List<String> base = lines(parameter.getCustomParam("baseDym"));
        List<String> diff = UnifiedDiffUtils.generateUnifiedDiff("version " + parameter.getCustomParam("oldCommitId"),
                "version " + parameter.getCustomParam("newCommitId"), last, DiffUtils.diff(last, base), 3);
        ((CodeEdit) getView().getControl("codeeditap")).setText(String.join("\n", diff));
    }

    private static List<String> lines(Object xml) {
        String text = xml == null ? "" : ((String) xml).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return Arrays.asList(text.split("\r?\n"));
    }
}
