/*
 * Stand-in for the platform's client session on the host side: the open form pages in the order they were
 * opened, the confirms waiting for an answer, the client's local storage, and the text the pages showed since
 * it was last read (what the console prints).
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormHost {
    private final List<FormView> views = new ArrayList<>();
    private final List<FormView> confirms = new ArrayList<>();
    private final Map<String, Map<String, Object>> localStorage = new HashMap<>();
    private final StringBuilder out = new StringBuilder();
    private FormView chosen;

    /** Opens a top-level form (a page with no parent). */
    public FormView open(FormShowParameter parameter) {
        return FormView.open(this, parameter, null);
    }

    public List<FormView> getViews() {
        return views;
    }

    /** The page the user works on: the one chosen with use(), else the last opened that is not inside a container. */
    public FormView getActiveView() {
        if (chosen != null && views.contains(chosen)) {
            return chosen;
        }
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                return views.get(i);
            }
        }
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    public void use(FormView view) {
        chosen = view;
    }

    /** The last page with a confirm waiting for the user's answer, or null. */
    public FormView getConfirmView() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    public Map<String, Map<String, Object>> getLocalStorage() {
        return localStorage;
    }

    public void print(String line) {
        out.append(line).append('\n');
    }

    /** The text shown since the last call. */
    public String takeOutput() {
        String text = out.toString();
        out.setLength(0);
        return text;
    }

    void opened(FormView view) {
        views.add(view);
        chosen = null;
    }

    void closed(FormView view) {
        views.remove(view);
        confirms.remove(view);
        if (view.getParentView() != null && views.contains(view.getParentView())) {
            chosen = (FormView) view.getParentView();
        }
    }

    void confirmShown(FormView view) {
        confirms.remove(view);
        confirms.add(view);
    }

    void confirmAnswered(FormView view) {
        confirms.remove(view);
    }
}
