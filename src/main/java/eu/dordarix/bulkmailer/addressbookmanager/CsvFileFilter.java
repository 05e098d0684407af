package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class CsvFileFilter extends FileFilter {

    // Méthode imposée
    @Override
    public boolean accept(File f) 
    {
	if(f != null) 
	{
	    if(f.isDirectory()) 
	    {
		// Directories must pass so the chooser can browse into them.
		return true;
	    }
	    // The name must end in ".csv", matched case-sensitively, so "a.CSV" is rejected.
	    int index = f.getName().lastIndexOf(".csv");
	    if(index != -1 && index+4 == f.getName().length()) 
	    {
		return true;
	    }
	}
	return false;
    }

    // Méthode nécessaire afin d'afficher le type de filtre dans le selecteur de fichiers
    @Override
    public String getDescription() {
	return "Comma Separated Values Files (.csv)";
    }
}
