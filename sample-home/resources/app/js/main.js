document.title = "Matrix Mobile sample";
