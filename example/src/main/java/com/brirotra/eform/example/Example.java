package com.brirotra.eform.example;

import com.brirotra.eform.FormConverter;
import com.brirotra.eform.repo.JSR170ContentRepository;
import com.brirotra.eform.repo.RepoUtils;
import com.brirotra.eform.repo.RepositoryAssetNode;
import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * The library's example: reads the first LiveCycle form of a repository folder into a document,
 * prints it, and fills the form back from it.
 */
public class Example {

	/**
	 * Connects to the repository at RepoUtils' defaults.
	 * 
	 * @param args the folder to list, "forms" when none is given.
	 */
	public static void main(String[] args) throws Exception {
		String folder = args.length > 0 ? args[0] : "forms";
		JSR170ContentRepository repo = new JSR170ContentRepository("example", "", "", "", "", "", null, null,
				RepoUtils.EFORM_TYPES.LiveCycle);
		repo.connect();
		try {
			List<RepositoryAssetNode> forms = repo.getChildrenRelative(folder);
			if (forms.isEmpty()) {
				System.out.println("No LiveCycle forms in " + folder);
				return;
			}
			RepositoryAssetNode form = forms.get(0);
			System.out.println(form.getName() + " at " + form.getPath() + ", uuid " + form.getUuid());
			byte[] content = repo.getFileContentAbsolute(form.getPath(), false);

			IData data = FormConverter.eFormToDocument(new ByteArrayInputStream(content), null, null, form.getName());
			System.out.println("Document: " + data);

			System.out.println("Filled form:");
			FormConverter.documentToEForm(data, new ByteArrayInputStream(content), System.out, form.getName());
			System.out.println();
		} finally {
			repo.disconnect();
		}
	}
}
