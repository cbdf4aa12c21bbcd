-- Empty database that MRDBAdapter.copyDB copies on first start; MRDBAdapter.upgradeDB then adds the other tables.
-- Rebuild (in src/main/assets): rm -f digitalreplica.db && python3 -c "import sqlite3; sqlite3.connect('digitalreplica.db').executescript(open('digitalreplica.sql').read())"

-- IssuesTable (same statement as IssuesTable.ISSUES_CREATE_ENTRIES)
CREATE TABLE Documenti (
	Operasez TEXT,
	Titolo TEXT,
	NomePdf TEXT NOT NULL,
	Copertina BLOB NOT NULL,
	ID TEXT NOT NULL PRIMARY KEY,
	DataPubblicazione DATE,
	UltimaApertura DATE,
	TitoloDocumento TEXT,
	UltimaPaginaAperta INTEGER DEFAULT 0,
	Categoria TEXT,
	NumeroDocumento TEXT,
	AnnoDocumento TEXT,
	SuffissoTitoloDocumento TEXT,
	DataDownload DATE,
	Sku TEXT,
	LastIssueHash TEXT,
	OnlyShop BOOLEAN,
	Signature TEXT,
	DoublePage INTEGER,
	HasAttachments BOOLEAN,
	VersionNumber TEXT,
	IssueCountry TEXT,
	Reserved BOOLEAN,
	Uri TEXT,
	Commands TEXT,
	Description TEXT,
	Area TEXT,
	CategoryColor TEXT,
	CategoryCode TEXT,
	ProductCRC TEXT,
	IssueCRC TEXT,
	ProductHash TEXT,
	IssueOrder TEXT,
	AreaId INTEGER,
	CategoryId INTEGER,
	Share BOOLEAN,
	ShareMessage BOOLEAN,
	IS360 BOOLEAN,
	PubEndDate DATE,
	LastSyncDate DATE,
	FrontCoverCount INTEGER
);

-- AttachmentsTable
CREATE TABLE Attachments (
	id INTEGER PRIMARY KEY,
	PageNum INTEGER,
	Note TEXT,
	NoteDate DATE,
	PdfName TEXT,
	PdfTitle TEXT,
	PdfnumYear TEXT,
	PdfCode TEXT,
	AttachmentCutsJson TEXT,
	IsBookmarked BOOLEAN,
	AttachmentDate DATE,
	Video INTEGER,
	VideoDate DATE
);

-- MRDBAdapter users
CREATE TABLE Users (
	username TEXT,
	password TEXT,
	url TEXT,
	current BOOLEAN
);

-- MRDBAdapter config (getBaseUrl also creates it when missing)
CREATE TABLE Config (
	Name TEXT,
	Value TEXT
);
